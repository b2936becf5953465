/*
 * Runs per-map event scripts. loadEvents reads the map's event resource into byte blocks, and
 * runScript, called again and again, steps each block through one-byte opcodes that call into the
 * scene and game for dialogs, menus, battles, unit and camera moves, pets, gold and task state.
 * Each block keeps its own byte offset in positions. An instruction that must wait leaves that
 * offset unchanged, so it is read again on the next call. A finished instruction advances the
 * offset and calls resetState or clearFlags, which set repeat so the same block goes on in the
 * same call. Scratch fields such as phase, targetId, slot, textOffset and loopCount are single
 * fields shared by all blocks.
 */
package logic;

import android.superpay.GameScreen;
import battle.BattleUnit;
import app.matrix.AnimationPlayer;
import app.matrix.GameData;

public final class ScriptRunner {
    /**
     * Number of blocks in the current map's event data, taken from the first byte of the resource.
     * It is 0 when the resource is a single byte.
     */
    int blockCount;
    /**
     * Instruction bytes of each block, indexed like positions. An entry is null when the block was
     * already finished at load time or has since run off its end.
     */
    byte[][] blocks;
    /**
     * Offset of the next instruction in each block. After loadEvents this is the same array object
     * as savedPositions[scene.mapId], so offsets survive leaving and re-entering the map.
     */
    short[] positions;
    /**
     * Offset arrays indexed by map id. It must already have a slot for every map id used, because
     * loadEvents and opcodes 2, 17 and 42 only read and write its entries.
     */
    short[][] savedPositions;
    /**
     * Scratch value of the current instruction, zeroed by resetState and by clearFlags with
     * 0x1000. Opcode 21 keeps the result of addGold here until it finishes.
     */
    byte targetId;
    byte slot;
    /**
     * Option number of opcode 2, handed to applyOption.
     */
    byte argValue;
    /**
     * Running byte offset into the menu texts of opcode 12. It must keep its value between the
     * call that builds the menu and the call that reads the choice.
     */
    byte textOffset;
    /**
     * Entry count of the opcode 12 menu, needed again when the chosen jump is applied.
     */
    byte stringCount;
    /**
     * 0 on the first visit to a two-step instruction. It is set nonzero once the action has
     * started, so later calls only wait for it to complete. resetState and clearFlags with 0x100
     * set it back to 0.
     */
    byte phase;
    /**
     * Scratch value for opcodes 17, 19, 20, 31 and 36. Opcodes 19 and 20 also use it as a loop
     * counter.
     */
    private byte index;
    /**
     * Scratch value for opcodes 17, 31 and 36.
     */
    private byte tmpValue;
    /**
     * Set to 0 before each instruction. An instruction that sets it to 1, through resetState or
     * clearFlags with 0x10, lets the next instruction of the same block run in this call. Left at
     * 0, the block stops until the next runScript call.
     */
    byte repeat = 0;
    /**
     * True from the call of opcode 59 that removed a pet until that instruction finishes. While it
     * is true, no further pet is removed as the message shows.
     */
    boolean itemRemoved = false;
    /**
     * Written only by applyOption option 2: paused becomes true and forceStop copies the enabled
     * flag.
     */
    boolean paused = false;
    boolean forceStop = false;
    /**
     * Calls counted so far by opcode 47. It goes back to 0 when that wait ends.
     */
    byte loopCount = 0;
    /**
     * Set by opcode 34. Opcode 37 checks this many move instructions, counting back from the last
     * of a run, for arrival.
     */
    byte repeatCount = 0;
    byte waitCount = 0;
    /**
     * Camera handshake of opcode 46. It is 1 while opcode 46 waits and 2 once moveToTarget has
     * brought the camera within 5 pixels; in this file only moveToTarget sets 2.
     */
    byte moveState = 0;
    /**
     * Set by moveTowardCell when the camera is within one step of its target. Opcode 45 clears it
     * after advancing.
     */
    boolean arrived = false;
    /**
     * Player for animations started by opcode 49. The animation field holds the last id given to
     * showAnimation.
     */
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
    private MapScreen scene;

    /**
     * scene is read from game.scene once, here. A later replacement of game.scene is not
     * seen through scene.
     */
    public ScriptRunner(GameScreen game) {
        this.game = game;
        this.scene = game.scene;
    }

    /**
     * Plays sheet animId + 106 at the screen position of cell (cellX, cellY). The sheet is ensured
     * before init and the track is loaded after init. A null renderer is replaced by a new one
     * first.
     */
    private void showAnimation(byte animId, byte track, byte cellX, byte cellY, byte speed) {
        animation = animId;
        if (renderer == null) {
            renderer = new AnimationPlayer();
        }
        UiDraw.ensureSheetMagic(animId + 106);
        renderer.init(animId + 106, track, speed,
                this.scene.screenX(cellX), this.scene.screenY(cellY));
        renderer.loadTrack(track);
    }

    /**
     * Applies opcode 2 for block pos. Options 0 and 1 with enabled true advance the block 5 bytes
     * and allow the next instruction. With enabled false, option 0 leaves the offset so the check
     * repeats next call, while option 1 restarts the block at offset 0 and clears scene.state3.
     * Option 2 records enabled in forceStop, sets paused and always advances. Any other option
     * returns without advancing. Example: option 1, enabled false, pos 3 sets positions[3] to 0.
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
                this.scene.state3 = 0;
                positions[pos] = 0;
            }
            return;
        }
        // Reached by options 0 and 1 when enabled, and by option 2 in either case, because the
        // option 2 branch does not return.
        positions[pos] = (short) (positions[pos] + 5);
        clearFlags(4112);
    }

    /**
     * Moves the camera one 10-pixel step per axis toward the position that centres the target
     * cell, and sets arrived when both offsets are under 10. Index -1 targets the player's cell,
     * which is the pixel position divided by 20; any other index reads the cell from getUnitRow.
     * It also sets selectedIndex and holds scene.state3 at 10 on every call. Example: dx = -23 and
     * dy = 4 move cameraX by -10 and leave cameraY, since dx / |dx| is -1.
     */
    private void moveTowardCell(int unitIndex) {
        byte[] speeds = new byte[]{5, 10, 20};
        byte step = speeds[1];
        byte targetX;
        byte targetY;
        if (unitIndex == -1) {
            targetX = (byte) (this.scene.playerX / 20);
            targetY = (byte) (this.scene.playerY / 20);
            this.scene.selectedIndex = -1;
        } else {
            this.scene.selectedIndex = (byte) unitIndex;
            byte[] cell = this.scene.getUnitRow(unitIndex);
            targetX = cell[0];
            targetY = cell[1];
        }
        this.scene.state3 = 10;
        int dx = MapScreen.centerCoord(targetX, this.scene.mapCols, this.scene.visibleCols, this.scene.halfCols, this.scene.screenWidth) - this.scene.cameraX;
        int dy = MapScreen.centerCoord(targetY, this.scene.mapRows, this.scene.visibleRows, this.scene.halfRows, this.scene.screenHeight) - this.scene.cameraY;
        if (Math.abs(dy) < step && Math.abs(dx) < step) {
            this.arrived = true;
        } else {
            if (Math.abs(dx) >= step) {
                this.scene.cameraX += dx / Math.abs(dx) * step;
            }
            if (Math.abs(dy) >= step) {
                this.scene.cameraY += dy / Math.abs(dy) * step;
            }
        }
    }

    /**
     * Ends a finished instruction by clearing targetId, slot and phase and setting repeat, so the
     * next instruction runs in the same call. Unlike clearFlags(0x1111) it leaves argValue
     * unchanged, and it clears state3 through game.scene rather than the scene held in this
     * runner.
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
     * argValue, and 0x100 clears phase. 0x10 sets repeat to 1, and 1 clears scene.state3. For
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
            this.scene.state3 = 0;
        }
    }

    /**
     * Reads the event resource of scene.mapId. Byte 0 is the block count, and each block follows
     * as a 16-bit length and its bytes. A block is copied only when its saved offset is below its
     * length, so finished blocks stay null, but the read offset always moves past them. Example: a
     * header of 0x00 0x0C reads a 12-byte block, and the next header starts 14 bytes later.
     */
    final void loadEvents() {
        int offset = 1;
        byte[] data = UiDraw.readResource("event", this.scene.mapId);
        // A one-byte resource means the map has no blocks. blocks and positions keep what the
        // previous map left, and runScript skips them because blockCount is 0.
        if (data.length == 1) {
            this.blockCount = 0;
        } else {
            this.blockCount = data[0];
            // A positive mapLoadFlags[mapId * 2] means this map was set up before, so the saved
            // offsets are reused. A first visit starts every block at 0 and clears the finished
            // bits. In both branches positions ends up as the very same array as
            // savedPositions[mapId]. A write through either name is therefore seen through the
            // other.
            if (this.scene.mapLoadFlags[this.scene.mapId * 2] > 0) {
                // finished blocks get an offset past their end so they are not loaded again
                for (int j = 0; j < this.savedPositions[this.scene.mapId].length; ++j) {
                    if ((this.scene.mapLoadFlags[this.scene.mapId * 2 + 1] & 1 << j) == 0) continue;
                    this.savedPositions[this.scene.mapId][j] = 24224;
                }
                this.positions = this.savedPositions[this.scene.mapId];
            } else {
                this.positions = new short[this.blockCount];
                this.savedPositions[this.scene.mapId] = this.positions;
                this.scene.mapLoadFlags[this.scene.mapId * 2 + 1] = 0;
            }
            this.blocks = new byte[this.blockCount][];
            // each block: big-endian 16-bit length followed by the block bytes
            for (int j = 0; j < this.blockCount; ++j) {
                int lenPos = offset + 1;
                // The high byte is shifted without masking, but the cast to short keeps only the
                // low 16 bits. A high byte of 0xFF therefore still gives 0xFFxx, the same as a
                // masked shift.
                int lenHigh = data[offset] << 8;
                int dataPos = lenPos + 1;
                short len = (short) (lenHigh | data[lenPos] & 0xFF);
                if (this.positions[j] < len) {
                    this.blocks[j] = new byte[len];
                    System.arraycopy(data, dataPos, this.blocks[j], 0, this.blocks[j].length);
                }
                offset = dataPos + len;
            }
        }
    }

    /**
     * Steps the camera 5 pixels per axis per call toward centring unit unitIndex, or the player's
     * cell when unitIndex is -1, and sets moveState to 2 when both offsets are under 5. A unit's
     * cell is read from entities directly, while moveTowardCell uses getUnitRow. For the player, a
     * moveState of 2 is reset to 0 first, so it stays 2 only while the camera is still within 5
     * pixels.
     */
    public final void moveToTarget(int unitIndex) {
        this.scene.selectedIndex = (byte) unitIndex;
        int targetX;
        int targetY;
        if (unitIndex == -1) {
            targetX = this.scene.playerX / 20;
            targetY = this.scene.playerY / 20;
            this.scene.selectedIndex = -1;
            if (this.moveState == 2) {
                this.moveState = 0;
            }
        } else {
            this.scene.selectedIndex = (byte) unitIndex;
            targetX = this.scene.entities[this.scene.selectedIndex][0];
            targetY = this.scene.entities[this.scene.selectedIndex][1];
        }
        int dx = MapScreen.centerCoord(targetX, this.scene.mapCols, this.scene.visibleCols, this.scene.halfCols, this.scene.screenWidth) - this.scene.cameraX;
        int dy = MapScreen.centerCoord(targetY, this.scene.mapRows, this.scene.visibleRows, this.scene.halfRows, this.scene.screenHeight) - this.scene.cameraY;
        if (Math.abs(dy) < 5 && Math.abs(dx) < 5) {
            this.moveState = 2;
        } else {
            if (Math.abs(dx) >= 5) {
                this.scene.cameraX += dx / Math.abs(dx) * 5;
            }
            if (Math.abs(dy) >= 5) {
                this.scene.cameraY += dy / Math.abs(dy) * 5;
            }
        }
    }

    /**
     * Runs every loaded block in index order, one or more instructions each. Byte 0 of an
     * instruction is its opcode. Many opcodes keep the instruction length minus 2 in byte 1 and
     * their arguments from byte 2 on. Texts are a character count followed by two bytes per
     * character. An instruction that is not done breaks without moving the offset, while some
     * return instead, which skips the later blocks for this call. An unknown opcode leaves the
     * offset alone, so the block stays on it.
     */
    public final void runScript() {
        for (int blockIndex = 0; blockIndex < this.blockCount; ++blockIndex) {
            if (this.blocks[blockIndex] != null) {
                if (this.positions[blockIndex] < this.blocks[blockIndex].length) {
                    do {
                        this.repeat = 0;
                        // Running off the end finishes the block for good. Its array is dropped,
                        // and bit blockIndex is set in mapLoadFlags[mapId * 2 + 1]. loadEvents reads
                        // that bit on a later visit to the map and never loads the block again.
                        // The flag entry is a byte, so only blocks 0 to 7 can have their bit kept
                        // there.
                        if (this.positions[blockIndex] >= this.blocks[blockIndex].length) {
                            this.blocks[blockIndex] = null;
                            int flagIndex = (this.scene.mapId << 1) + 1;
                            this.scene.mapLoadFlags[flagIndex] = (byte) (this.scene.mapLoadFlags[flagIndex] | 1 << blockIndex);
                            break;
                        }
                        if (this.blocks[blockIndex][this.positions[blockIndex]] != 8) {
                            this.waitCount = 0;
                        }
                        switch (this.blocks[blockIndex][this.positions[blockIndex]]) {
                            // Opcode 1 acts only while scene.state3 is 2. It checks the 1-based
                            // unit at +2: when that unit resolves to scene.currentWarp and its
                            // byte 4 is nonzero, it advances 4 bytes, turns on moveMode and runs
                            // the next instruction. Otherwise it waits.
                            case 1: {
                                if (this.scene.state3 != 2) break;
                                while (this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1
                                        >= this.game.scene.entityFlags.length) {
                                    this.positions[blockIndex] -= 5;
                                }
                                byte unit = this.scene.resolveUnit(this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1);
                                if (this.scene.currentWarp != unit
                                        || this.scene.entities[unit][4] == 0) break;
                                this.positions[blockIndex] += 4;
                                this.repeat = 1;
                                this.moveMode = 1;
                                break;
                            }
                            // Opcode 2 checks whether block +3 of map +2 is finished: its bit in
                            // that map's mapLoadFlags byte must be set and the map's saved offsets
                            // must exist. The option at +4 then decides the outcome in
                            // applyOption. Example: +2 = 4 and +3 = 1 test bit 1 of
                            // mapLoadFlags[9].
                            case 2: {
                                this.targetId = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                this.slot = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                this.argValue = this.blocks[blockIndex][this.positions[blockIndex] + 4];
                                this.applyOption(this.argValue,
                                        (this.scene.mapLoadFlags[this.targetId * 2 + 1] & 1 << this.slot) != 0
                                                && this.savedPositions[this.targetId] != null,
                                        blockIndex);
                                break;
                            }
                            // Opcode 3 needs +2 times 100 gold, for example 500 for a byte of 5.
                            // Without enough gold it shows a fixed message and sends the block
                            // back to offset 0 with repeat 0, so it starts over on the next call.
                            // With enough gold it advances 4 bytes.
                            case 3: {
                                if (!this.game.hasGold(this.blocks[blockIndex][this.positions[blockIndex] + 2] * 100)) {
                                    this.game.showMessage("\u5f88\u9057\u61be\uff0c\u60a8\u5f53\u524d\u7684\u91d1\u94b1\u4e0d\u8db3", 0);
                                    this.positions[blockIndex] = 0;
                                    this.repeat = 0;
                                    break;
                                }
                                this.positions[blockIndex] += 4;
                                this.resetState();
                                break;
                            }
                            // Opcode 4 passes when hasCaughtAtLeast accepts the count at +2.
                            // Otherwise the block restarts at offset 0 without a message.
                            case 4: {
                                if (!this.game.hasCaughtAtLeast(this.blocks[blockIndex][this.positions[blockIndex] + 2])) {
                                    this.positions[blockIndex] = 0;
                                    this.repeat = 0;
                                    break;
                                }
                                this.positions[blockIndex] += 4;
                                this.resetState();
                                break;
                            }
                            // Opcode 6 is an area trigger. It waits until scene.animFrame has
                            // reached animLength and movement is not locked. It fires when the
                            // player's tile lies in the inclusive rectangle of columns +2 to +4
                            // and rows +3 to +5. Example: bytes 2, 3, 6, 5 match columns 2 to 6
                            // and rows 3 to 5. Firing clears pendingBattle and input and skips 7
                            // bytes.
                            case 6: {
                                if (this.scene.animFrame < this.scene.animLength) break;
                                if (this.scene.moveLocked) break;
                                if (this.scene.tileCol() < this.blocks[blockIndex][this.positions[blockIndex] + 2]) break;
                                if (this.scene.tileCol() > this.blocks[blockIndex][this.positions[blockIndex] + 4]) break;
                                if (this.scene.tileRow() < this.blocks[blockIndex][this.positions[blockIndex] + 3]) break;
                                if (this.scene.tileRow() > this.blocks[blockIndex][this.positions[blockIndex] + 5]) break;
                                this.scene.pendingBattle = 0;
                                this.scene.clearInput();
                                this.positions[blockIndex] += 7;
                                this.resetState();
                                break;
                            }
                            // Opcode 7 shows the title image at +2 with a text of +3 characters
                            // from +4. It then waits until scene.state3, set to 19 here, is 0
                            // again. The text takes two bytes per character, so a count of 6
                            // advances 6 * 2 + 4 = 16 bytes.
                            case 7: {
                                if (this.phase == 0) {
                                    this.scene.loadTitleImage(this.blocks[blockIndex][this.positions[blockIndex] + 2]);
                                    MapScreen.showMessage(UiDraw.readChars(this.blocks[blockIndex], this.positions[blockIndex] + 4, this.blocks[blockIndex][this.positions[blockIndex] + 3]));
                                    this.phase = 1;
                                    this.scene.state3 = 19;
                                    break;
                                }
                                if (this.scene.state3 != 0) break;
                                this.positions[blockIndex] += (this.blocks[blockIndex][this.positions[blockIndex] + 3] << 1) + 4;
                                this.resetState();
                                break;
                            }
                            // Opcode 8 waits until some jar slot holds a pet whose set equals +2,
                            // scanning from unitCapacity - 1 down. The first match advances 5
                            // bytes.
                            case 8: {
                                for (int jarIndex = this.scene.unitCapacity - 1; jarIndex >= 0; --jarIndex) {
                                    if (this.scene.pets[jarIndex] == null
                                            || this.scene.pets[jarIndex].set != this.blocks[blockIndex][this.positions[blockIndex] + 2])
                                        continue;
                                    this.positions[blockIndex] += 5;
                                    this.clearFlags(blockIndex);
                                    break;
                                }
                                break;
                            }
                            // Opcode 10 needs a free jar slot. When petCount has reached
                            // unitCapacity it shows a fixed message and restarts the block at
                            // offset 0; otherwise it advances 4 bytes.
                            case 10: {
                                if (this.scene.petCount >= this.scene.unitCapacity) {
                                    this.game.showMessage("\u70bc\u5996\u58f6\u5df2\u6ee1\uff0c\u4e0d\u80fd\u518d\u589e\u52a0\u5996\u517d", 0);
                                    this.positions[blockIndex] = 0;
                                    this.repeat = 0;
                                    break;
                                }
                                this.positions[blockIndex] += 4;
                                this.resetState();
                                break;
                            }
                            // Opcode 12 is a menu. Byte +1 is the entry count. From +2 each entry
                            // is a character count and two bytes per character, and a table of
                            // 16-bit jumps, one per entry, follows the texts. The first call
                            // builds popupOptions and sets state3 to 11. Later calls wait until
                            // menuCursor is 12 and then jump by the chosen entry's value, counted
                            // from the end of the table.
                            case 12: {
                                if (this.phase == 0) {
                                    this.stringCount = this.blocks[blockIndex][this.positions[blockIndex] + 1];
                                    this.textOffset = 0;
                                    GameScreen.popupOptions = new String[this.stringCount];
                                    for (int menuIdx = 0; menuIdx < this.stringCount; ++menuIdx) {
                                        GameScreen.popupOptions[menuIdx] = UiDraw.readChars(this.blocks[blockIndex],
                                                this.positions[blockIndex] + 2 + this.textOffset + 1,
                                                this.blocks[blockIndex][this.positions[blockIndex] + 2 + this.textOffset]);
                                        // textOffset ends as the total size of the entry texts.
                                        // Example: entries of 2 and 3 characters take 1 + 4 + 1 +
                                        // 6 = 12 bytes.
                                        this.textOffset = (byte) (this.textOffset + (this.blocks[blockIndex][this.positions[blockIndex] + 2 + this.textOffset] << 1) + 1);
                                    }
                                    this.game.menuIndex = 0;
                                    this.game.menuCursor = 0;
                                    this.phase = 1;
                                    this.game.scene.state3 = 11;
                                    break;
                                }
                                if (this.game.menuCursor != 12) break;
                                // Adding 2 skips the opcode and count bytes, so the position plus
                                // textOffset is the first jump entry.
                                this.textOffset = (byte) (this.textOffset + 2);
                                // jump offset stored after the menu texts for the chosen entry
                                short value = (short) ((this.blocks[blockIndex][this.positions[blockIndex] + this.textOffset + (this.game.menuIndex << 1)] & 0xFF) << 8
                                        | this.blocks[blockIndex][this.positions[blockIndex] + this.textOffset + (this.game.menuIndex << 1) + 1] & 0xFF);
                                // Worked through the example: textOffset 14 and two entries put
                                // the table end at the position plus 18. Choosing entry 1 with
                                // value 10 moves the offset 10 + 14 + 4 = 28 bytes.
                                this.positions[blockIndex] += value + (this.textOffset + (this.stringCount << 1));
                                // menuIndex is set back to -1 once the choice has been used.
                                this.game.menuIndex = -1;
                                this.resetState();
                                break;
                            }
                            // Opcode 13 passes +2, +3, +4 mod 5 and +4 mod 3 to gainMonster, so a
                            // byte of 7 at +4 gives 2 and 1. shuffleTalents then runs on the pet
                            // with the highest non-null jar index. The instruction waits until
                            // say_c is 0 and advances by +1 plus 2.
                            case 13: {
                                if (this.phase == 0) {
                                    this.scene.gainMonster(this.blocks[blockIndex][this.positions[blockIndex] + 2],
                                            this.blocks[blockIndex][this.positions[blockIndex] + 3],
                                            this.blocks[blockIndex][this.positions[blockIndex] + 4] % 5,
                                            this.blocks[blockIndex][this.positions[blockIndex] + 4] % 3);
                                    for (int jarIndex = this.scene.pets.length - 1; jarIndex >= 0; --jarIndex) {
                                        if (this.scene.pets[jarIndex] == null) continue;
                                        this.scene.pets[jarIndex].shuffleTalents();
                                        break;
                                    }
                                    System.out.println("\u83b7\u5f97\u5996\u517d \u7f16\u53f7\uff1a" + this.blocks[blockIndex][this.positions[blockIndex] + 2] + " \u54c1\u8d28\uff1a" + this.blocks[blockIndex][this.positions[blockIndex] + 4] % 5 + " \u6210\u957f\u7c7b\u578b\uff1a" + this.blocks[blockIndex][this.positions[blockIndex] + 4] % 3);
                                    this.phase = 1;
                                    this.scene.state3 = 11;
                                    break;
                                }
                                if (this.game.say_c != 0) break;
                                this.positions[blockIndex] += this.blocks[blockIndex][this.positions[blockIndex] + 1] + 2;
                                this.resetState();
                                break;
                            }
                            // Opcode 15 sends the block back to offset 0. While scene.state3 is
                            // 16, 17 or 20 it returns from runScript at once, so later blocks do
                            // not run in this call. Otherwise it clears state3 and stops this
                            // block for the call.
                            case 15: {
                                this.positions[blockIndex] = 0;
                                if (this.scene.state3 != 16 && this.scene.state3 != 17 && this.scene.state3 != 20) {
                                    this.scene.state3 = 0;
                                    break;
                                }
                                return;
                            }
                            // Opcode 16 opens the shop of the 1-based town at +2 and advances 3
                            // bytes.
                            case 16: {
                                byte townIndex = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                this.game.petMenu.openShop(townIndex - 1);
                                this.positions[blockIndex] += 3;
                                this.resetState();
                                break;
                            }
                            // Opcode 17 marks block +3 of map +2 as finished. It sets that bit in
                            // the map's mapLoadFlags byte and, when the map's offsets exist,
                            // writes 24224 there so loadEvents leaves the block unloaded. When +2
                            // is the current map, that array is positions itself, so runScript
                            // also drops the block when it next reaches it.
                            case 17: {
                                this.index = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                this.tmpValue = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                int flagIndex = this.index * 2 + 1;
                                this.scene.mapLoadFlags[flagIndex] = (byte) (this.scene.mapLoadFlags[flagIndex] | 1 << this.tmpValue);
                                if (this.savedPositions[this.index] != null) {
                                    this.savedPositions[this.index][this.tmpValue] = 24224;
                                }
                                this.positions[blockIndex] += 4;
                                this.resetState();
                                break;
                            }
                            // Opcode 18 passes +2 and +3 to gainItem and sets state3 to 11. It
                            // then waits until say_c is 0 and advances by +1 plus 2.
                            case 18: {
                                if (this.phase == 0) {
                                    this.game.scene.gainItem(this.blocks[blockIndex][this.positions[blockIndex] + 2], this.blocks[blockIndex][this.positions[blockIndex] + 3]);
                                    this.phase = 1;
                                    this.scene.state3 = 11;
                                    break;
                                }
                                if (this.game.say_c != 0) break;
                                this.positions[blockIndex] += this.blocks[blockIndex][this.positions[blockIndex] + 1] + 2;
                                this.resetState();
                                break;
                            }
                            // Opcode 19 sets up a battle. A length byte above 9 gives 4 rows,
                            // otherwise 1. Row 0 comes from +2 to +4, and rows 1 to 3 all copy +11
                            // to +13. The six rates come from +5 to +10, the first as is and the
                            // rest times 10, so bytes 3 and 4 give 3 and 40. It starts the battle
                            // without resetState, so repeat stays 0 and the block stops for this
                            // call.
                            case 19: {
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
                                    this.game.panel.rates[this.index] = (short) (this.blocks[blockIndex][this.positions[blockIndex] + 5 + this.index] * (this.index != 0 ? 10 : 1));
                                    this.index++;
                                }
                                this.positions[blockIndex] += this.blocks[blockIndex][this.positions[blockIndex] + 1] + 2;
                                this.game.panel.prepareRound();
                                this.game.scene.startBattle();
                                break;
                            }
                            // Opcode 20 reads length / 3 rows of three bytes from +2; a length of
                            // 9 gives 3 rows from +2 to +10. panel.rates is not written here. Like
                            // opcode 19 it starts the battle and stops the block for this call.
                            case 20: {
                                this.game.panel.rowCount = (byte) (this.blocks[blockIndex][this.positions[blockIndex] + 1] / 3);
                                this.game.panel.rowData = new byte[this.game.panel.rowCount][3];
                                this.index = 0;
                                while (this.index < this.game.panel.rowCount) {
                                    this.game.panel.rowData[this.index][0] = this.blocks[blockIndex][this.positions[blockIndex] + 2 + this.index * 3];
                                    this.game.panel.rowData[this.index][1] = this.blocks[blockIndex][this.positions[blockIndex] + 3 + this.index * 3];
                                    this.game.panel.rowData[this.index][2] = this.blocks[blockIndex][this.positions[blockIndex] + 4 + this.index * 3];
                                    this.index = (byte) (this.index + 1);
                                }
                                this.positions[blockIndex] += this.blocks[blockIndex][this.positions[blockIndex] + 1] + 2;
                                this.game.panel.prepareRound();
                                this.game.scene.startBattle();
                                break;
                            }
                            // Opcode 21 adds +2 times 100 gold and keeps addGold's result in
                            // targetId until resetState. It then waits until say_c is 0.
                            case 21: {
                                if (this.phase == 0) {
                                    this.targetId = this.game.addGold(this.blocks[blockIndex][this.positions[blockIndex] + 2] * 100);
                                    this.phase = 1;
                                    break;
                                }
                                if (this.game.say_c != 0) break;
                                this.positions[blockIndex] += this.blocks[blockIndex][this.positions[blockIndex] + 1] + 2;
                                this.resetState();
                                break;
                            }
                            // Opcode 22 passes +2 to +5 to teleport. When the next instruction is
                            // opcode 15, the block goes straight back to offset 0 and stops
                            // instead of running that 15, so the state3 handling of opcode 15 is
                            // skipped. Otherwise it advances 6 bytes, and clearFlags(16) only sets
                            // repeat.
                            case 22: {
                                this.scene.teleport(this.blocks[blockIndex][this.positions[blockIndex] + 2],
                                        this.blocks[blockIndex][this.positions[blockIndex] + 3],
                                        this.blocks[blockIndex][this.positions[blockIndex] + 4],
                                        this.blocks[blockIndex][this.positions[blockIndex] + 5]);
                                // The length check keeps the look-ahead inside the block when the
                                // teleport is its last instruction.
                                if (this.positions[blockIndex] + 6 < this.blocks[blockIndex].length && this.blocks[blockIndex][this.positions[blockIndex] + 6] == 15) {
                                    this.positions[blockIndex] = 0;
                                    this.repeat = 0;
                                    break;
                                }
                                this.positions[blockIndex] += 6;
                                this.clearFlags(16);
                                break;
                            }
                            case 24: {
                                this.scene.restoreAll();
                                this.positions[blockIndex] += 3;
                                this.resetState();
                                break;
                            }
                            // Opcode 25 stores +2 in panel.battleType and advances 3 bytes.
                            case 25: {
                                this.game.panel.battleType = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                this.positions[blockIndex] += 3;
                                this.resetState();
                                break;
                            }
                            // Opcode 26 takes the companion from +3. Byte +2 is not read, and the
                            // instruction is 5 bytes long.
                            case 26: {
                                this.scene.setCompanion(this.blocks[blockIndex][this.positions[blockIndex] + 3]);
                                this.positions[blockIndex] += 5;
                                this.clearFlags(blockIndex);
                                break;
                            }
                            // Opcode 27 is a hero line. While effects are active and not being
                            // waited on, it returns from runScript, which holds back every later
                            // block too. The first call ends action mode 5, sets hintSlot and
                            // speakerName from +2 and hintFrame from +3, and starts a dialog of +4
                            // characters from +5. Later calls wait for state3 0, clear hintSlot
                            // and advance, for example 10 * 2 + 5 = 25 bytes.
                            case 27: {
                                if (this.scene.activeEffects > 0 && !this.scene.waitingEffects) {
                                    return;
                                }
                                if (this.phase == 0) {
                                    if (this.scene.actionMode == 5) {
                                        this.scene.actionMode = 0;
                                    }
                                    this.scene.hintSlot = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                    this.scene.speakerName = GameData.heroNames[this.scene.hintSlot];
                                    this.scene.hintFrame = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                    this.scene.startDialog(UiDraw.readChars(this.blocks[blockIndex], this.positions[blockIndex] + 5, this.blocks[blockIndex][this.positions[blockIndex] + 4]));
                                    this.phase = 1;
                                    break;
                                }
                                if (this.scene.state3 != 0) break;
                                this.scene.hintSlot = -1;
                                this.positions[blockIndex] += (this.blocks[blockIndex][this.positions[blockIndex] + 4] << 1) + 5;
                                this.resetState();
                                break;
                            }
                            // Opcode 28 is a unit line. Target 0 shows no speaker name. Any other
                            // target is a 1-based unit whose name comes from speakerNames, and one
                            // fixed name is also shown as none. Its text is +3 characters from +4,
                            // so a count of 4 advances 4 * 2 + 4 = 12 bytes once state3 is 0.
                            case 28: {
                                if (this.phase == 0) {
                                    if (this.scene.actionMode == 5) {
                                        this.scene.actionMode = 0;
                                    }
                                    this.targetId = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                    if (this.targetId == 0) {
                                        this.scene.speakerName = null;
                                    } else {
                                        this.scene.speakerName = this.scene.speakerNames[this.scene.resolveUnit(this.targetId - 1)];
                                        if (this.scene.speakerName.equals("\u8def\u4eba")) {
                                            this.scene.speakerName = null;
                                        }
                                    }
                                    this.scene.startDialog(UiDraw.readChars(this.blocks[blockIndex], this.positions[blockIndex] + 4, this.blocks[blockIndex][this.positions[blockIndex] + 3]));
                                    this.phase = 1;
                                    break;
                                }
                                if (this.scene.state3 != 0) break;
                                this.positions[blockIndex] += (this.blocks[blockIndex][this.positions[blockIndex] + 3] << 1) + 4;
                                this.resetState();
                                break;
                            }
                            // Opcode 29 works in two steps on byte 7 of the 1-based unit at +2.
                            // When byte 7 differs from +3 it is set to +3, the unit is refreshed
                            // and the instruction waits. On a later call byte 7 equals +3; once
                            // the unit's animState[0] is 0, byte 7 becomes +4, focusIndex is reset
                            // and it advances 5 bytes. Example: +3 = 1 and +4 = 0 set 1, then 0
                            // after the animation settles.
                            case 29: {
                                int unitIdx = this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1;
                                if (this.scene.getUnitRow(unitIdx)[7] == this.blocks[blockIndex][this.positions[blockIndex] + 3]) {
                                    if (this.scene.animState[this.scene.resolveUnit(unitIdx)][0] != 0) break;
                                    this.scene.getUnitRow(unitIdx)[7] = this.blocks[blockIndex][this.positions[blockIndex] + 4];
                                    this.scene.refreshUnit(unitIdx);
                                    UiDraw.focusIndex = -1;
                                    this.positions[blockIndex] += 5;
                                    this.resetState();
                                    break;
                                }
                                this.scene.getUnitRow(unitIdx)[7] = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                this.scene.refreshUnit(unitIdx);
                                break;
                            }
                            // Opcode 30 moves the player (0 at +2) or a 1-based unit to cell (+3,
                            // +4). A 0 at +6 means horizontal first, anything else vertical first.
                            // Each call holds state3 at 10. Every player branch ends with return,
                            // so later blocks do not run in that call.
                            case 30: {
                                int unitIdx = this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1;
                                this.scene.state3 = 10;
                                if (unitIdx == -1) {
                                    if (this.scene.tileCol() == this.blocks[blockIndex][this.positions[blockIndex] + 3]
                                            && this.scene.tileRow() == this.blocks[blockIndex][this.positions[blockIndex] + 4]) {
                                        if (this.scene.animFrame < this.scene.animLength) return;
                                        this.positions[blockIndex] += this.blocks[blockIndex][this.positions[blockIndex] + 1] + 2;
                                        this.resetState();
                                        return;
                                    }
                                    if (this.scene.animFrame < this.scene.animLength) return;
                                    // The player is steered one key per finished step. A column
                                    // above the target gives key 3 and below gives 4. A row above
                                    // the target gives key 1 and below gives 2.
                                    int dx = this.scene.tileCol() - this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                    int dy = this.scene.tileRow() - this.blocks[blockIndex][this.positions[blockIndex] + 4];
                                    if (this.blocks[blockIndex][this.positions[blockIndex] + 6] == 0) {
                                        if (dx != 0) {
                                            this.scene.lastKey = dx > 0 ? (byte) 3 : (byte) 4;
                                        } else if (dy != 0) {
                                            this.scene.lastKey = dy > 0 ? (byte) 1 : (byte) 2;
                                        }
                                    } else if (dy != 0) {
                                        this.scene.lastKey = dy > 0 ? (byte) 1 : (byte) 2;
                                    } else if (dx != 0) {
                                        this.scene.lastKey = dx > 0 ? (byte) 3 : (byte) 4;
                                    }
                                    this.scene.handleAction();
                                    return;
                                }
                                // A unit that already has a path only waits until its cell matches
                                // the target, then advances by +1 plus 2.
                                if (this.scene.entityPaths[this.scene.resolveUnit(unitIdx)] != null) {
                                    if (this.blocks[blockIndex][this.positions[blockIndex] + 3] != this.scene.entities[this.scene.resolveUnit(unitIdx)][0]) return;
                                    if (this.blocks[blockIndex][this.positions[blockIndex] + 4] != this.scene.entities[this.scene.resolveUnit(unitIdx)][1]) return;
                                    this.positions[blockIndex] += this.blocks[blockIndex][this.positions[blockIndex] + 1] + 2;
                                    this.resetState();
                                    return;
                                }
                                // Otherwise a two-leg path is built as direction, steps,
                                // direction, steps. Horizontal codes are 2 for dx < 0 and 3 for dx
                                // > 0, with 0 and no steps when dx is 0. Vertical codes are 0 for
                                // dy < 0 and 1 for dy > 0, with 2 and no steps when dy is 0.
                                // Example: a unit at (5, 3) with target (2, 7) and +6 = 0 gets [2,
                                // 3, 1, 4].
                                int dx = this.blocks[blockIndex][this.positions[blockIndex] + 3] - this.scene.entities[this.scene.resolveUnit(unitIdx)][0];
                                int dy = this.blocks[blockIndex][this.positions[blockIndex] + 4] - this.scene.entities[this.scene.resolveUnit(unitIdx)][1];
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
                                // The instruction stops without advancing. On later calls the path
                                // is present, and the arrival check above decides when to move on.
                                this.scene.entityPaths[this.scene.resolveUnit(unitIdx)] = moves;
                                break;
                            }
                            // Opcode 31 with target 0 turns the player to direction +3 plus 1 when
                            // it is not already facing that way. Other 1-based targets get +3 in
                            // their first timer.
                            case 31: {
                                this.index = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                this.tmpValue = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                if (this.index == 0) {
                                    if (this.scene.facing != this.tmpValue + 1) {
                                        this.scene.turnTo(this.tmpValue + 1);
                                    }
                                } else {
                                    this.scene.entityTimers[this.scene.resolveUnit(this.index - 1)][0] = this.tmpValue;
                                }
                                this.positions[blockIndex] += 4;
                                this.resetState();
                                break;
                            }
                            // Opcode 32 waits until petMenu.townState is 1, then advances 3 bytes.
                            case 32: {
                                if (this.game.petMenu.townState != 1) break;
                                this.positions[blockIndex] += 3;
                                this.resetState();
                                break;
                            }
                            // Opcode 34 sets repeatCount to +3 when +2 is 0, and to 0 otherwise.
                            case 34: {
                                if (this.blocks[blockIndex][this.positions[blockIndex] + 2] == 0) {
                                    this.repeatCount = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                } else {
                                    this.repeatCount = 0;
                                }
                                this.positions[blockIndex] += 4;
                                this.resetState();
                                break;
                            }
                            // Opcode 35 with unit 0 sets input locking and scene.state3 by the
                            // mode at +3: modes 0 and 3 unlock with state3 10, mode 1 locks with
                            // state3 0, and mode 2 locks with state3 10. Other modes change
                            // nothing. For a 1-based unit it writes +3 into byte 4 of the slot
                            // decoded from entityFlags. It ends with clearFlags(4112) rather than
                            // resetState, so the state3 chosen here is kept.
                            case 35: {
                                int unitIdx = this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1;
                                if (unitIdx == -1) {
                                    switch (this.blocks[blockIndex][this.positions[blockIndex] + 3]) {
                                        case 0: {
                                            this.scene.lockInput = false;
                                            this.scene.state3 = 10;
                                            break;
                                        }
                                        case 1: {
                                            this.scene.lockInput = true;
                                            this.scene.state3 = 0;
                                            break;
                                        }
                                        case 2: {
                                            this.scene.lockInput = true;
                                            this.scene.state3 = 10;
                                            break;
                                        }
                                        case 3: {
                                            this.scene.lockInput = false;
                                            this.scene.state3 = 10;
                                            break;
                                        }
                                    }
                                } else {
                                    // slot info: high two bits are a group, low six bits the unit slot
                                    this.targetId = (byte) ((this.scene.entityFlags[unitIdx] & 255) >> 6);
                                    this.slot = (byte) (this.scene.entityFlags[unitIdx] & 63);
                                    this.scene.entities[this.slot][4] = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                }
                                this.positions[blockIndex] += 4;
                                this.clearFlags(4112);
                                break;
                            }
                            // Opcode 36 stores +3 plus 1 in byte 5 of the 1-based unit at +2, so a
                            // script value of 0 is kept as 1.
                            case 36: {
                                this.index = (byte) (this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1);
                                this.tmpValue = (byte) (this.blocks[blockIndex][this.positions[blockIndex] + 3] + 1);
                                this.scene.entities[this.scene.resolveUnit(this.index)][5] = this.tmpValue;
                                this.positions[blockIndex] += 4;
                                this.resetState();
                                break;
                            }
                            // Opcode 37 is one 8-byte move in a run of moves started together. It
                            // holds unit +2, target cell (+3, +4), and +5 and +6, which are copied
                            // to altDirs. The first leg is horizontal and the second vertical. A
                            // zero distance gives a leg of 0 steps whose direction falls back to
                            // the other axis, or to +6 when both are zero, with -2 read as 3. The
                            // path is rebuilt from the unit's current cell on every call.
                            case 37: {
                                int unitIdx = this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1;
                                int dx = this.blocks[blockIndex][this.positions[blockIndex] + 3] - this.scene.entities[this.scene.resolveUnit(unitIdx)][0];
                                int dy = this.blocks[blockIndex][this.positions[blockIndex] + 4] - this.scene.entities[this.scene.resolveUnit(unitIdx)][1];
                                byte[] path = new byte[4];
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
                                this.scene.entityPaths[this.scene.resolveUnit(unitIdx)] = path;
                                this.scene.altDirs[this.scene.resolveUnit(unitIdx)][0] = this.blocks[blockIndex][this.positions[blockIndex] + 5];
                                this.scene.altDirs[this.scene.resolveUnit(unitIdx)][1] = this.blocks[blockIndex][this.positions[blockIndex] + 6];
                                this.scene.state3 = 10;
                                // at the last of a run of moves, wait until every unit of the run has arrived
                                if (this.positions[blockIndex] >= 8 && this.blocks[blockIndex][this.positions[blockIndex] - 8] == 37) {
                                    if (this.positions[blockIndex] + 8 >= this.blocks[blockIndex].length || this.blocks[blockIndex][this.positions[blockIndex] + 8] != 37) {
                                        for (int step = 0; step < this.repeatCount; ++step) {
                                            int prevUnit = this.blocks[blockIndex][this.positions[blockIndex] + 2 - step * 8] - 1;
                                            if (this.blocks[blockIndex][this.positions[blockIndex] + 3 - step * 8] != this.scene.entities[this.scene.resolveUnit(prevUnit)][0]) return;
                                            if (this.blocks[blockIndex][this.positions[blockIndex] + 4 - step * 8] != this.scene.entities[this.scene.resolveUnit(prevUnit)][1]) return;
                                        }
                                    }
                                }
                                this.positions[blockIndex] += 8;
                                this.resetState();
                                break;
                            }
                            case 38: {
                                while (this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1
                                        >= this.game.scene.entityFlags.length) {
                                    this.positions[blockIndex] -= 5;
                                }
                                // With 1 at +4 the byte at +3 goes into unit byte 6. Otherwise a
                                // nonzero +3 goes to playEffect, which is given the 1-based unit
                                // number. A zero at +3 clears byte 6.
                                int unitIdx = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                if (this.blocks[blockIndex][this.positions[blockIndex] + 4] == 1) {
                                    this.scene.entities[this.scene.resolveUnit(--unitIdx)][6] = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                } else if (this.blocks[blockIndex][this.positions[blockIndex] + 3] != 0) {
                                    this.scene.playEffect(unitIdx, this.blocks[blockIndex][this.positions[blockIndex] + 3]);
                                } else {
                                    this.scene.entities[this.scene.resolveUnit(--unitIdx)][6] = 0;
                                }
                                this.positions[blockIndex] += 5;
                                this.resetState();
                                break;
                            }
                            // Opcode 40 waits while any unit has a path and a byte 4 other than 0
                            // or 3. Once none does, it applies +3 as described below and advances
                            // 4 bytes.
                            case 40: {
                                for (int unitIdx = 0; unitIdx < this.scene.entityPaths.length; ++unitIdx) {
                                    if (this.scene.entityPaths[unitIdx] == null) continue;
                                    if (this.scene.entities[unitIdx][4] == 0) continue;
                                    if (this.scene.entities[unitIdx][4] == 3) continue;
                                    return;
                                }
                                this.targetId = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                // Target 0 sets animIndex. Any other target is a 1-based unit whose
                                // byte 7 is set and refreshed.
                                if (this.targetId == 0) {
                                    this.scene.animIndex = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                } else {
                                    byte[] row = this.scene.getUnitRow(--this.targetId);
                                    row[7] = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                    this.scene.refreshUnit(this.targetId);
                                }
                                this.positions[blockIndex] += 4;
                                this.resetState();
                                break;
                            }
                            // Opcode 41 places the player or a unit on cell (+3, +4) at once. The
                            // player's pixel position is 20 per cell, so cell (4, 7) gives (80,
                            // 140). animFrame is set to 100, and the camera is centred immediately
                            // when no unit is selected. A unit's slot comes from the low six bits
                            // of its entityFlags entry.
                            case 41: {
                                int unitIdx = this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1;
                                if (unitIdx == -1) {
                                    this.scene.playerX = this.blocks[blockIndex][this.positions[blockIndex] + 3] * 20;
                                    this.scene.playerY = this.blocks[blockIndex][this.positions[blockIndex] + 4] * 20;
                                    this.scene.animFrame = 100;
                                    if (this.scene.selectedIndex == -1) {
                                        this.scene.cameraX = MapScreen.centerCoord(this.blocks[blockIndex][this.positions[blockIndex] + 3],
                                                this.scene.mapCols, this.scene.visibleCols, this.scene.halfCols, this.scene.screenWidth);
                                        this.scene.cameraY = MapScreen.centerCoord(this.blocks[blockIndex][this.positions[blockIndex] + 4],
                                                this.scene.mapRows, this.scene.visibleRows, this.scene.halfRows, this.scene.screenHeight);
                                    }
                                } else {
                                    this.targetId = (byte) ((this.scene.entityFlags[unitIdx] & 255) >> 6);
                                    this.slot = (byte) (this.scene.entityFlags[unitIdx] & 63);
                                    this.scene.entities[this.slot][0] = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                    this.scene.entities[this.slot][1] = this.blocks[blockIndex][this.positions[blockIndex] + 4];
                                }
                                this.positions[blockIndex] += 6;
                                this.resetState();
                                break;
                            }
                            // Opcode 42 checks payment.sentCounts[10]. When that is 0 it calls
                            // offerRecharge(6) and advances 3 bytes. Otherwise it marks this block
                            // finished. Because positions is savedPositions[mapId], the offset
                            // becomes 24224 + 3 = 24227, and the next loop turn drops the block.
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
                                int flagIndex = this.game.scene.mapId * 2 + 1;
                                this.scene.mapLoadFlags[flagIndex] = (byte) (this.scene.mapLoadFlags[flagIndex] | 1 << blockIndex);
                                if (this.savedPositions[this.game.scene.mapId] != null) {
                                    this.savedPositions[this.game.scene.mapId][blockIndex] = 24224;
                                }
                                short[] offsets = this.positions;
                                int n = blockIndex;
                                offsets[n] = (short) (offsets[n] + 3);
                                this.resetState();
                                break;
                            }
                            // Opcode 43 adds +2 times 100 money through the scene, so a byte of 12
                            // gives 1200.
                            case 43: {
                                this.scene.addMoney(this.blocks[blockIndex][this.positions[blockIndex] + 2] * 100);
                                this.positions[blockIndex] += 3;
                                this.resetState();
                                break;
                            }
                            // Opcode 44 first handles the party member picked by UiDraw.cursorX
                            // when its stats[39] is not negative: its leader's riderIndex goes to
                            // 0, that leader is passed to toggleBattle, and the link is cleared.
                            // The following line reads pets[petCount - 1], so petCount must be at
                            // least 1.
                            case 44: {
                                if (this.game.scene.partyMembers[UiDraw.cursorX].stats[39] >= 0) {
                                    this.game.scene.partyMembers[UiDraw.cursorX].leader.riderIndex = 0;
                                    this.game.scene.toggleBattle(this.game.scene.partyMembers[UiDraw.cursorX].leader, true);
                                    this.game.scene.partyMembers[UiDraw.cursorX].setLeader(null);
                                }
                                // The party slot at +2 gets the most recently added jar entry, the
                                // one at petCount - 1.
                                this.scene.partyMembers[this.blocks[blockIndex][this.positions[blockIndex] + 2]].setLeader(this.scene.pets[this.scene.petCount - 1]);
                                this.game.scene.clearInactiveParty();
                                this.positions[blockIndex] += 4;
                                this.resetState();
                                break;
                            }
                            // Opcode 45 pans the camera 10 pixels per call toward unit +2, or the
                            // player for 0. arrived must be cleared after advancing, or the next
                            // opcode 45 would pass on its first call.
                            case 45: {
                                this.moveTowardCell(this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1);
                                if (!this.arrived) break;
                                this.positions[blockIndex] += 3;
                                this.resetState();
                                this.arrived = false;
                                break;
                            }
                            // Opcode 46 selects unit +2, holds state3 at 10, and waits with
                            // moveState 1 until moveState is 2. After advancing, moveState is set
                            // to 1 for a unit and to 0 for the player.
                            case 46: {
                                this.scene.selectedIndex = (byte) (this.blocks[blockIndex][this.positions[blockIndex] + 2] - 1);
                                this.scene.state3 = 10;
                                if (this.moveState == 2) {
                                    this.positions[blockIndex] += 3;
                                    this.resetState();
                                    if (this.scene.selectedIndex == -1) {
                                        this.moveState = 0;
                                    } else {
                                        this.moveState = 1;
                                    }
                                } else {
                                    this.moveState = 1;
                                }
                                break;
                            }
                            // Opcode 47 waits a number of runScript calls. loopCount counts them,
                            // so +2 = 3 waits through two calls and advances on the third, and a
                            // value of 1 or less advances at once. state3 is held at 10
                            // throughout.
                            case 47: {
                                this.scene.state3 = 10;
                                if (++this.loopCount < this.blocks[blockIndex][this.positions[blockIndex] + 2]) break;
                                this.loopCount = 0;
                                this.positions[blockIndex] += 3;
                                this.resetState();
                                break;
                            }
                            // Opcode 48 sets UiDraw mode +2 once, then waits until
                            // UiDraw.stepCounter is negative.
                            case 48: {
                                if (this.phase == 0) {
                                    UiDraw.setMode(this.blocks[blockIndex][this.positions[blockIndex] + 2]);
                                    this.phase = 1;
                                    break;
                                }
                                if (UiDraw.stepCounter >= 0) break;
                                this.positions[blockIndex] += 3;
                                this.resetState();
                                break;
                            }
                            // Opcode 49 plays, at the cell of the 1-based unit +2, the animation
                            // given by byte 2 of that unit's row, with track +3 and speed +4. It
                            // advances 5 bytes without waiting for the animation.
                            case 49: {
                                this.scene.state3 = 10;
                                byte unit = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                this.showAnimation(this.scene.getUnitRow(unit - 1)[2],
                                        this.blocks[blockIndex][this.positions[blockIndex] + 3],
                                        this.scene.getUnitRow(unit - 1)[0],
                                        this.scene.getUnitRow(unit - 1)[1],
                                        this.blocks[blockIndex][this.positions[blockIndex] + 4]);
                                this.positions[blockIndex] += 5;
                                this.resetState();
                                break;
                            }
                            // Opcode 50 advances 3 bytes and calls resetState before acting, so
                            // repeat is 1 and the next instruction runs in this call with the
                            // state3 set below. Mode 0 sets state3 16. Mode 1 sets state3 20 with
                            // a restore cost when a party member whose state is not -1 lacks full
                            // HP, else 16, and restarts the block at offset 0. Mode 2 calls
                            // restoreAll.
                            case 50: {
                                byte value = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                this.positions[blockIndex] += 3;
                                this.resetState();
                                switch (value) {
                                    case 0: {
                                        this.game.returnState = this.game.state;
                                        this.scene.state3 = 16;
                                        this.scene.choiceOpen = false;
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
                                            // The cost grows with the square of the stats[17] sum
                                            // of members in battle. A sum of 30 gives 800 + 900 /
                                            // 10 = 890.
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
                            // Opcode 51 shows a text of +3 characters from +4. Mode 0 uses
                            // game.showMessage and waits until say_c is 0. Modes 1 to 4 use the
                            // map message with state3 19 and store the mode in phase, then wait
                            // until phase becomes 10, a value runScript itself never writes. Both
                            // end with clearFlags(272), which keeps state3. Other modes leave the
                            // block waiting.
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
                                        this.positions[blockIndex] += (this.blocks[blockIndex][this.positions[blockIndex] + 3] << 1) + 4;
                                        this.clearFlags(272);
                                        break;
                                    }
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4: {
                                        if (this.phase == 0) {
                                            this.scene.state3 = 19;
                                            this.game.say_c = -1;
                                            MapScreen.showMessage(text);
                                            this.phase = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                            break;
                                        }
                                        if (this.phase != 10) break;
                                        this.positions[blockIndex] += (this.blocks[blockIndex][this.positions[blockIndex] + 3] << 1) + 4;
                                        this.clearFlags(272);
                                        UiDraw.pageSpans = null;
                                    }
                                }
                                break;
                            }
                            // Opcode 52 sets speakerId to +2, and speakerFlag to whether +2 is
                            // nonzero.
                            case 52: {
                                this.scene.speakerId = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                if (this.blocks[blockIndex][this.positions[blockIndex] + 2] == 0) {
                                    this.scene.speakerFlag = false;
                                } else {
                                    this.scene.speakerFlag = true;
                                }
                                this.positions[blockIndex] += 3;
                                this.resetState();
                                break;
                            }
                            // Opcode 53 calls runTransition with +2 on each call and advances 3
                            // bytes once it returns true.
                            case 53: {
                                if (!this.scene.runTransition(this.blocks[blockIndex][this.positions[blockIndex] + 2])) break;
                                this.positions[blockIndex] += 3;
                                this.resetState();
                                break;
                            }
                            // Opcode 54 inverts its argument: a nonzero +2 sets mapMode 0 and a
                            // zero sets 1.
                            case 54: {
                                this.scene.mapMode = (byte) (this.blocks[blockIndex][this.positions[blockIndex] + 2] != 0 ? 0 : 1);
                                this.positions[blockIndex] += 3;
                                this.resetState();
                                break;
                            }
                            // Opcode 55 pans the camera 8 pixels per axis per call toward centring
                            // cell (+2, +3). It advances 4 bytes when both offsets are under 8.
                            // Example: dx = 20 moves by 8 twice, leaving 4, which is close enough.
                            case 55: {
                                this.scene.state3 = 10;
                                byte targetX = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                byte targetY = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                int dx = MapScreen.centerCoord(targetX, this.scene.mapCols, this.scene.visibleCols, this.scene.halfCols, this.scene.screenWidth) - this.scene.cameraX;
                                int dy = MapScreen.centerCoord(targetY, this.scene.mapRows, this.scene.visibleRows, this.scene.halfRows, this.scene.screenHeight) - this.scene.cameraY;
                                if (Math.abs(dy) >= 8 || Math.abs(dx) >= 8) {
                                    if (Math.abs(dx) >= 8) {
                                        this.scene.cameraX += dx / Math.abs(dx) * 8;
                                    }
                                    if (Math.abs(dy) < 8) break;
                                    this.scene.cameraY += dy / Math.abs(dy) * 8;
                                    break;
                                }
                                this.positions[blockIndex] += 4;
                                this.resetState();
                                break;
                            }
                            case 56: {
                                // The value passed to goTeach is set this way. A +2 of 1 or 2
                                // gives 2. Any other value becomes 1 when a jar holds a pet of set
                                // 41, and otherwise stays as read.
                                byte value = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                if (value == 1) {
                                    value = 2;
                                }
                                for (int jarIndex = this.scene.unitCapacity - 1; value != 2 && jarIndex >= 0; --jarIndex) {
                                    if (this.scene.pets[jarIndex] == null || this.scene.pets[jarIndex].set != 41) continue;
                                    value = 1;
                                }
                                // teachState -2 finishes the instruction and sets it back to
                                // -1. While it is -1, setScript is called with value and the
                                // instruction is read again. Any other value just waits.
                                if (this.game.teachState == -2) {
                                    this.game.teachState = -1;
                                    this.positions[blockIndex] += 3;
                                    this.resetState();
                                    break;
                                }
                                if (this.game.teachState != -1) break;
                                this.game.goTeach(value);
                                break;
                            }
                            // Opcode 57 raises mainTaskProgress by one, shows a fixed message and
                            // advances 3 bytes.
                            case 57: {
                                GameData.mainTaskProgress++;
                                this.positions[blockIndex] += 3;
                                this.game.showMessage("\u4e3b\u7ebf\u4efb\u52a1\u66f4\u65b0\uff0c\u6309#21\u952e#0\u67e5\u770b", 0);
                                this.clearFlags(blockIndex);
                                break;
                            }
                            // Opcode 58 stores +3 as the state of the 1-based side task +2. A
                            // state of 2 shows a completion message built from the task's first
                            // text; any other state shows a fixed update message.
                            case 58: {
                                byte value = this.blocks[blockIndex][this.positions[blockIndex] + 3];
                                int levelIndex = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                GameData.sideTaskStates[levelIndex - 1] = value;
                                this.positions[blockIndex] += 4;
                                this.resetState();
                                if (value == 2) {
                                    --levelIndex;
                                    this.game.showMessage("#2" + GameData.sideTaskTexts[levelIndex][0] + "#0\u4efb\u52a1\u5b8c\u6210", 0);
                                    break;
                                }
                                this.game.showMessage("\u652f\u7ebf\u4efb\u52a1\u66f4\u65b0\uff0c\u63093\u952e\u67e5\u770b", 0);
                                break;
                            }
                            // Opcode 59 removes the pet of set +2 with the highest jar index below
                            // unitCapacity and names it in a message. A pet whose stats[39] is -2
                            // is first unlinked from party member 0 or 1 when that member's
                            // stats[39] equals its set. When no pet matches, the instruction
                            // simply advances once say_c is 0.
                            case 59: {
                                for (int jarIndex = this.scene.unitCapacity - 1; !this.itemRemoved && jarIndex >= 0; --jarIndex) {
                                    if (this.scene.pets[jarIndex] == null
                                            || this.scene.pets[jarIndex].set != this.blocks[blockIndex][this.positions[blockIndex] + 2]) continue;
                                    this.game.showMessage("\u5931\u53bb\u5996\u517d" + this.scene.pets[jarIndex].name, 0);
                                    if (this.scene.pets[jarIndex].stats[39] == -2) {
                                        if (this.scene.partyMembers[0].stats[39] == this.scene.pets[jarIndex].set) {
                                            this.scene.partyMembers[0].setLeader(null);
                                            this.scene.pets[jarIndex].riderIndex = 0;
                                        } else if (this.scene.partyMembers[1].stats[39] == this.scene.pets[jarIndex].set) {
                                            this.scene.partyMembers[1].setLeader(null);
                                            this.scene.pets[jarIndex].riderIndex = 0;
                                        }
                                    }
                                    this.game.petMenu.removePet(jarIndex);
                                    this.scene.clearInactiveParty();
                                    this.itemRemoved = true;
                                }
                                if (this.game.say_c != 0) break;
                                this.itemRemoved = false;
                                this.positions[blockIndex] += 3;
                                this.resetState();
                                break;
                            }
                            // Opcode 60 stores +2 as petMenu.selectedItem and advances 3 bytes.
                            case 60: {
                                this.game.petMenu.selectedItem = this.blocks[blockIndex][this.positions[blockIndex] + 2];
                                this.positions[blockIndex] += 3;
                                this.resetState();
                                break;
                            }
                            // Opcode 61 resets buildingLevels entry +2 of petMenu to 0 and
                            // advances 3 bytes.
                            case 61: {
                                this.game.petMenu.buildingLevels[this.blocks[blockIndex][this.positions[blockIndex] + 2]] = 0;
                                this.positions[blockIndex] += 3;
                                this.resetState();
                            }
                        }
                    } while (this.repeat == 1);
                    continue;
                }
                // Reached when the block's offset is already at or past its end before any
                // instruction runs, for example after opcode 17 or 42 marked it. The block is
                // dropped and its finished bit set, as inside the loop.
                this.blocks[blockIndex] = null;
                int flagIndex = (this.scene.mapId << 1) + 1;
                this.scene.mapLoadFlags[flagIndex] = (byte) (this.scene.mapLoadFlags[flagIndex] | 1 << blockIndex);
            }
        }
    }
}
