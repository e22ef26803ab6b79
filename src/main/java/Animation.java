/*
 * Builds and runs a menu screen from a tree of node records read through GameCanvas from resource
 * 21. setup flattens the tree depth-first into parallel per-node arrays, creates sprite views,
 * lists the selectable entries in visibleNodes and lays out each node's rectangle, in that order.
 * Each update handles at most one action, such as running the selected entry's command, moving the
 * selection or popping the back stack, then advances animations and blinking and marks changed
 * nodes dirty. paint draws everything on a full repaint, and otherwise only dirty nodes and what
 * lies behind them. nodeFlags carries state between these steps.
 */
import javax.microedition.lcdui.Graphics;

public final class Animation {

    /**
     * Flattened index of the node whose children form the list; moveSelection acts only when this
     * node has children. setupWithClip resets it to 0 (the root) and command 8 moves it to the
     * selected entry.
     */
    private int currentNode;
    /**
     * Back stack of up to 10 screens: backNodes holds the root resource id of an earlier screen
     * and backIndexes its selected entry. Command 1 pushes, and popBack pops and resets the slot
     * to -1.
     */
    private int[] backNodes = new int[10];
    private int[] backIndexes = new int[10];
    /**
     * Number of filled back-stack slots; a push is skipped once it reaches 10.
     */
    private int stackDepth = 0;
    /**
     * Position in visibleNodes of the focused entry, not a node index. At -1 isFocused is true for
     * every node and the confirm action runs no command.
     */
    public int selected;
    public int visibleCount = 0;
    /**
     * Flattened indices of the listed entries in the order collectVisible found them. Slots past
     * visibleCount hold -1, and there is room for 30.
     */
    public int[] visibleNodes = new int[30];
    /**
     * Lookup tables indexed by the entries of a node's image list (field 15) and string list
     * (field 16); loadResources passes the looked-up values to Sprite.
     */
    public int[] imageIds = new int[30];
    public int[] stringIds = new int[30];
    /**
     * Used by getShortAttr: for a field whose bit is set in the record's field-1 mask, the stored
     * value is an index into this table.
     */
    public int[] attrRemap = new int[30];
    /**
     * One {x, y, width, height} array per flattened node. buildNode allocates it, layoutNode fills
     * it and clearNodes sets it to null.
     */
    public int[][] nodeRects = new int[80][];
    /**
     * Per-node state bits shared by selection, layout and painting: 1 marks a node for repaint, 2
     * marks it repainted in this paint, 4 is set by collectVisible and markAncestors, 16 turns
     * blinking text off, 32 hides a node, and 64 and 128 are set by scrollTo (64 also by
     * layoutNode).
     */
    public int[] nodeFlags = new int[80];
    /**
     * Animation record per node, created by createViews only for nodes with a sprite and a
     * sequence, and null otherwise.
     */
    private Animator[] nodeViews = new Animator[80];
    /**
     * Flattened index of each node's parent. buildNode writes only slots from 1 up, so slot 0
     * keeps its earlier value, initially 0, and markAncestors at the root reads the root again.
     */
    private int[] parentIndex = new int[80];
    /**
     * Resource id (row in section 4 of resource 21) of each flattened node; -1 after clearNodes.
     */
    public int[] nodeIds = new int[80];
    /**
     * Direct child counts. With depth-first storage, these alone let nextSibling find every child.
     */
    private int[] childCounts = new int[80];
    private int nodeCount;
    /**
     * Blink counter that cycles from 0 to 12; setupWithClip resets it.
     */
    private int tick = 0;
    /**
     * Screen area the menu draws into. It is also the rectangle given to nodes with attribute bit
     * 131072 and the bound fillColorRect clamps to.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;


    /**
     * Walks the resource tree, not the flattened arrays, from id. It calls GameCanvas.markSprite
     * with the node's sprite id (field 5) when any of sequence fields 3, 6, 0 or 2 is 0 or more,
     * and loadNodeSprites then calls updateAllSprites once after the whole walk. A node with a
     * sprite and bit 64 in its field-1 mask returns before its children are visited, so that whole
     * branch marks nothing.
     */
    private void markNodeSprites(int id) {
        int i;
        if ((i = getShortAttr(id, 5)) > 0 && (getShortAttr(id, 1) & 64) != 0) return;
        // One sprite id may be marked up to four times. When i is 0 or less (a node without a
        // record reads -1), nothing is marked but the children are still visited.
        if ((i > 0) && (getShortAttr(id, 3) >= 0)) GameCanvas.markSprite(i);
        if ((i > 0) && (getShortAttr(id, 6) >= 0)) GameCanvas.markSprite(i);
        if ((i > 0) && (getShortAttr(id, 0) >= 0)) GameCanvas.markSprite(i);
        if ((i > 0) && (getShortAttr(id, 2) >= 0)) GameCanvas.markSprite(i);
        if (childCount(id) > 0) {
            for (int k = 0; k < childCount(id); k++) {
                markNodeSprites(childAt(id, k));
            }

        }
    }

    private void loadNodeSprites(int id) {
        markNodeSprites(id);
        GameCanvas.updateAllSprites();
    }

    /**
     * Uses the full screen view area as the clip.
     */
    public final void setup(int rootIndex, int selectIndex) {
        setupWithClip(rootIndex, selectIndex, GameCanvas.viewX, GameCanvas.viewY,
                GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Rebuilds the whole screen for the root resource id rootIndex; selectIndex picks the entry,
     * and -1 means the first.
     */
    public final void setupWithClip(int rootIndex, int selectIndex, int x, int y, int w, int h) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = w;
        this.clipHeight = h;
        this.currentNode = 0;
        this.tick = 0;
        this.loadNodeSprites(rootIndex);
        // For scenes 55, 56, 57, 59, 60 and 61, sprite slot 1 gets a fixed state, and for 56 and
        // 57 slot 5 does too, before any view is created.
        if (GameCanvas.currentScene == 59 || GameCanvas.currentScene == 61
                || GameCanvas.currentScene == 56 || GameCanvas.currentScene == 55
                || GameCanvas.currentScene == 57 || GameCanvas.currentScene == 60) {
            GameCanvas.setSpriteState(1, 1, -1, 17, -1);
            GameCanvas.updateSprites(1);
        }
        if (GameCanvas.currentScene == 56 || GameCanvas.currentScene == 57) {
            GameCanvas.setSpriteState(5, 4865, -1, 17, -1);
            GameCanvas.updateSprites(5);
        }
        // Views of the old tree are released while nodeCount still counts the old nodes.
        // clearNodes then resets nodeCount, so this order matters.
        this.releaseViews();
        this.clearNodes();
        // Build first, then views (they read nodeIds), then the visible list (it sets hide flag
        // 32), then layout, which gives hidden nodes zero size and needs the rectangles buildNode
        // allocated.
        this.buildNode(rootIndex);
        this.createViews();
        this.computeVisible(0, selectIndex);
        this.layoutNode(0);
    }

    /**
     * layoutNode only widens what it finds in a rectangle (minimum of x and y, maximum of width
     * and height), so every rectangle is zeroed first. Without this, sizes from the previous
     * layout would persist.
     */
    public final void relayout() {
        for (int i = 0; i < this.nodeCount; i++) {
            this.nodeRects[i][0] = 0;
            this.nodeRects[i][1] = 0;
            this.nodeRects[i][3] = 0;
            this.nodeRects[i][2] = 0;
        }
        this.layoutNode(0);
    }

    /**
     * Keeps the current node and only changes which visible entry is selected, then lays the tree
     * out again.
     */
    public final void reselect(int i) {
        this.computeVisible(this.currentNode, i);
        this.relayout();
    }

    /**
     * Reloads the sprites for the current root (nodeIds[0]) and recreates every view, leaving the
     * tree, selection and layout as they are.
     */
    public final void rebuild() {
        this.loadNodeSprites(this.nodeIds[0]);
        this.releaseViews();
        this.createViews();
    }

    /**
     * Drops the tree and the back stack, so popBack does nothing afterwards; processInput calls it
     * before commands that leave the screen.
     */
    public final void clearAll() {
        this.clearNodes();
        this.stackDepth = 0;
    }

    /**
     * A view needs a sprite id above 0 (field 5) and a sequence: field 3, or field 2 when field 3
     * is negative. Example: sprite 7 with field 3 = -1 and field 2 = 4 gets a record on sequence
     * 4, while sprite 7 with both negative gets none.
     */
    private void createViews() {
        for (int i = 0; i < this.nodeCount; i++) {
            int id = this.nodeIds[i];
            short spriteId = this.getShortAttr(id, 5);
            short animId;
            if ((animId = this.getShortAttr(id, 3)) < 0) animId = this.getShortAttr(id, 2);

            if (spriteId > 0 && animId >= 0) {
                this.nodeViews[i] = GameCanvas.allocRecord();
                this.nodeViews[i].changeSequence(animId);
                this.nodeViews[i].animData = GameCanvas.getSprite(spriteId);
            }
        }

    }

    /**
     * Hands every slot, null or not, to GameCanvas.releaseRecord and then empties it.
     */
    private void releaseViews() {
        for (int i = 0; i < this.nodeCount; i++) {
            GameCanvas.releaseRecord(this.nodeViews[i]);
            this.nodeViews[i] = null;
        }

    }

    /**
     * Frees views still held, nulls rectangles and sets ids to -1 for the first nodeCount slots.
     * parentIndex and childCounts keep stale values, which buildNode overwrites.
     */
    private void clearNodes() {
        for (int i = 0; i < this.nodeCount; i++) {
            this.nodeRects[i] = null;
            this.nodeFlags[i] = 0;
            if (this.nodeViews[i] != null) {
                GameCanvas.releaseRecord(this.nodeViews[i]);
            }

            this.nodeViews[i] = null;
            this.nodeIds[i] = -1;
        }

        this.nodeCount = 0;
    }

    // Nodes are stored depth-first: a node's children follow it directly.
    private void buildNode(int id) {
        int children = childCount(id);
        // Each node takes the next free slot and its children are built right after it, so a node
        // at index i with subtree size s occupies i to i + s. Example: root A with children B
        // (which has child C) and D gives A0, B1, C2, D3, with parentIndex 0, 1, 0 for slots 1 to
        // 3. The arrays hold 80 nodes.
        int index = this.nodeCount;
        this.nodeRects[index] = new int[4];
        this.nodeFlags[index] = 0;
        this.nodeViews[index] = null;
        this.nodeIds[index] = id;
        this.childCounts[index] = children;
        ++this.nodeCount;

        for (int k = 0; k < children; ++k) {
            int childId = childAt(id, k);
            // The child will take slot nodeCount, so its parent link is written before the
            // recursive call claims that slot.
            this.parentIndex[this.nodeCount] = index;
            this.buildNode(childId);
        }

    }

    /**
     * Shows a window of the visible list: the first count items are hidden, the offset items
     * after them stay, everything further is hidden, with flags 32, 64 and 128. With 10 free
     * items, count 1 and offset 3, items 1 to 3 stay and 0 and 4 to 9 are hidden.
     */
    public final void scrollTo(int count, int offset) {
        // Only flags that scrollTo itself set, marked by 128, are undone, so nodes hidden by
        // computeVisible's rules keep flag 32.
        for (int i = 0; i < this.nodeCount; i++) {
            if ((this.nodeFlags[i] & 128) != 0) {
                this.nodeFlags[i] &= ~64;
                this.nodeFlags[i] &= ~32;
                this.nodeFlags[i] &= ~128;
            }
        }

        // Rebuilds visibleNodes so positions are counted over the current list. Nodes that already
        // carry 32 are passed over by the hiding loops and are not counted in offset.
        this.computeVisible(0, this.selected);

        int pos;
        for (pos = 0; pos < count && pos < this.visibleCount; ++pos) {
            if ((this.nodeFlags[this.visibleNodes[pos]] & 32) == 0) {
                this.nodeFlags[this.visibleNodes[pos]] |= 64;
                this.nodeFlags[this.visibleNodes[pos]] |= 32;
                this.nodeFlags[this.visibleNodes[pos]] |= 128;
            }
        }

        int skipped = 0;

        // Moves past offset entries that are not hidden; hidden ones are stepped over without
        // being counted.
        while (skipped < offset) {
            if ((this.nodeFlags[this.visibleNodes[pos]] & 32) == 0) {
                ++skipped;
            }

            ++pos;
        }

        for (; pos < this.visibleCount; ++pos) {
            if ((this.nodeFlags[this.visibleNodes[pos]] & 32) == 0) {
                this.nodeFlags[this.visibleNodes[pos]] |= 64;
                this.nodeFlags[this.visibleNodes[pos]] |= 32;
                this.nodeFlags[this.visibleNodes[pos]] |= 128;
            }
        }

        // collectVisible does not list nodes with flag 64, so after this second pass visibleNodes
        // holds only the entries left in the window.
        this.computeVisible(0, this.selected);
    }

    /**
     * Runs only when the current node has children. The new index goes through
     * GameCanvas.wrapIndex with bounds 0 and visibleCount - 1. The list and layout are then
     * rebuilt, because the hide rules for attribute bits 64 and 128 in computeVisible depend on
     * which entry is selected.
     */
    private void moveSelection(int i) {
        if (this.childCounts[this.currentNode] != 0) {
            this.selected = GameCanvas.wrapIndex(i, 0, this.visibleCount - 1);
            this.computeVisible(this.currentNode, this.selected);
            this.relayout();
        }
    }

    /**
     * Rebuilds visibleNodes from the children of node root, then re-derives flag 4 and the
     * attribute-driven hide flag 32. selectIndex must point at a filled entry, because that
     * entry's node index is used directly as an array index.
     */
    public final void computeVisible(int root, int selectIndex) {
        int childTotal;

        for (childTotal = 0; childTotal < this.visibleNodes.length; ++childTotal) {
            this.visibleNodes[childTotal] = -1;
        }

        this.visibleCount = 0;

        for (childTotal = 0; childTotal < this.nodeCount; ++childTotal) {
            this.nodeFlags[childTotal] &= ~4;
        }

        this.collectVisible(root, false);
        if (selectIndex == -1) {
            this.selected = 0;
        } else {
            this.selected = selectIndex;
        }

        // When nothing is listed, slot 0 is set to node 0 so the lookups below still find a node;
        // visibleCount stays 0.
        if (this.visibleNodes[0] == -1) {
            this.visibleNodes[0] = 0;
        }

        // Children of the selected entry that have attribute bits 16 and 1 are activated, and
        // their own selectable descendants are appended to the list after those found from root.
        // The flag 4 test keeps a child from being collected twice.
        childTotal = childCounts[visibleNodes[this.selected]];
        int count = this.visibleNodes[this.selected] + 1;
        int attr;
        for (int k = 0; k < childTotal; ++k) {
            if (k != 0) {
                count = this.nextSibling(count);
            }

            if (((attr = this.getAttr(nodeIds[count], 6)) & 16) != 0
                    && (attr & 1) != 0 && (this.nodeFlags[count] & 4) == 0) {
                this.nodeFlags[count] |= 4;
                this.collectVisible(count, false);
            }
        }

        // Attribute bit 32 on the selected entry activates it and its chain of bit-8 parents
        // through markAncestors.
        if ((this.getAttr(this.nodeIds[this.visibleNodes[this.selected]], 6) & 32) != 0) {
            this.markAncestors(this.visibleNodes[this.selected]);
        }

        // Attribute bit 64 hides a node while it is active (flag 4) and shows it otherwise; bit
        // 128 shows it only while it is active. Nodes with neither bit keep their flag 32.
        // Example: a node with bit 128 and no flag 4 reaches setFlag, gets 32 and is hidden.
        for (count = 0; count < this.nodeCount; ++count) {
            if ((this.getAttr(this.nodeIds[count], 6) & 64) != 0) {
                if (!this.hasFlag(count, 4)) {
                    this.clearHidden(count, 32);
                    continue;
                }
            } else if ((this.getAttr(this.nodeIds[count], 6) & 128) == 0) {
                continue;
            } else if (this.hasFlag(count, 4)) {
                this.clearHidden(count, 32);
                continue;
            }

            this.setFlag(count, 32, false);
        }
    }

    /**
     * Appends selectable descendants of node i to visibleNodes. With insideEntry false, a child
     * with attribute bits 1 and 2 and neither flag 64 nor 8 is listed and activated; children
     * lacking bit 1 are passed through and their descendants are still searched. With insideEntry
     * true (inside a listed entry), children with bits 1 and 4 are activated but not listed.
     */
    private void collectVisible(int i, boolean insideEntry) {
        // index starts at the first child (i + 1), and nextSibling hops over each child's subtree
        // to the next child.
        int count = childCounts[i];
        int index = i + 1;

        int attr6;
        for (int k = 0; k < count; ++k) {
            if (k != 0) {
                index = this.nextSibling(index);
            }

            if (((attr6 = this.getAttr(this.nodeIds[index], 6)) & 1) != 0) {
                if (!insideEntry) {
                    boolean added = false;
                    if ((attr6 & 2) != 0 && (this.nodeFlags[index]
                            & 64) == 0 && (this.nodeFlags[index] & 8) == 0) {
                        this.nodeFlags[index] |= 4;
                        // Attribute bit 8 on a listed child also activates node i and those of its
                        // ancestors reached through bit-8 parents.
                        if ((attr6 & 8) != 0) {
                            this.markAncestors(i);
                        }

                        this.visibleNodes[this.visibleCount] = index;
                        this.visibleCount++;
                        added = true;
                    }

                    // Descendants of a listed entry are searched with insideEntry true, so they
                    // can be activated but are never listed as separate entries.
                    this.collectVisible(index, added);
                } else if ((attr6 & 4) != 0) {
                    this.nodeFlags[index] |= 4;
                    this.collectVisible(index, true);
                }
            } else if (!insideEntry) {
                this.collectVisible(index, false);
            }
        }
    }

    /**
     * Sets flag 4 on index, then moves to its parent while the parent has attribute bit 8. At
     * the root the parent index is 0 again.
     */
    private void markAncestors(int index) {
        while (true) {
            // Example: entry 5 whose parent 3 has bit 8 and whose grandparent 0 does not. Flag 4
            // lands on 5, then on 3, and the loop stops after reading node 0's attributes.
            this.nodeFlags[index] |= 4;
            int parent = this.parentIndex[index];
            if ((this.getAttr(this.nodeIds[parent], 6) & 8) == 0) {
                return;
            }
            index = parent;
        }
    }

    /**
     * Restores the previous screen through setup, which rebuilds the tree from the saved root id
     * and selects the saved entry. setup does not push, so going back adds nothing to the stack.
     */
    public final void popBack() {
        if (this.stackDepth > 0) {
            int node = this.backNodes[--this.stackDepth];
            this.backNodes[stackDepth] = -1;
            int index = this.backIndexes[this.stackDepth];
            this.backIndexes[this.stackDepth] = -1;
            this.setup(node, index);
        }
    }

    public final void update() {
        processInput(false);
    }

    /**
     * Handles at most one action per call, then advances every view and the blink tick. When an
     * action was taken, acted makes the next paint a full repaint (GameCanvas.repaintAll) and
     * clears the keys.
     */
    public final void processInput(boolean acted) {
        // Action 512 runs the selected entry's command, 262144 and 131072 move the selection by +1
        // and -1, and 2048 goes back. Only the first matching action in this order is handled in a
        // call.
        if (GameCanvas.hasAction(512)) {
            if (this.selected != -1) {
                int nodeId = this.nodeIds[this.visibleNodes[this.selected]];
                // The command and its two arguments come from the node's command record (field
                // 13). A node without one yields 0 for all three, which falls to default, yet the
                // call still counts as acted.
                int command = getCommand(nodeId, 0);
                int arg1 = getCommand(nodeId, 1);
                int arg2 = getCommand(nodeId, 2);
                switch (command) {
                    case 1:
                        // When 10 entries are already stacked, the new screen still opens but is
                        // not recorded, so going back cannot return to this one.
                        if (this.stackDepth < 10) {
                            this.backNodes[this.stackDepth] = this.nodeIds[0];
                            this.backIndexes[this.stackDepth++] = this.selected;
                        }

                        this.setup(arg1, arg2);
                        break;
                    case 3:
                        GameCanvas.saveAll(1);
                        GameCanvas.debugMode = true;
                        break;
                    case 4:
                        // Replaces the screen without recording it on the back stack and selects
                        // the first entry.
                        this.setup(arg1, -1);
                        break;
                    case 5:
                        GameCanvas.resetHistory();
                        GameCanvas.startNewGame();
                        break;
                    case 6:
                        GameCanvas.loadScene(39);
                        break;
                    case 7:
                        // Commands that leave this screen (7, 10, 12, 13) call clearAll first,
                        // which drops the tree and its back stack.
                        this.clearAll();
                        GameCanvas.popScene();
                        break;
                    case 8:
                        // Descends into the selected entry: its node becomes currentNode, and the
                        // list is rebuilt from that node's children with the first one selected.
                        this.currentNode = this.visibleNodes[this.selected];
                        this.computeVisible(this.currentNode, 0);
                        break;
                    case 10:
                        this.clearAll();
                        GameCanvas.loadScene(arg1);
                        break;
                    case 11:
                        // arg1 1 turns automatic play and demo on and starts track 28; any other
                        // value turns both off and passes 28 to handleSoundEvent. Both paths then
                        // load scene 1.
                        if (arg1 == 1) {
                            GameCanvas.autoPlay = true;
                            GameCanvas.isDemo = true;
                            GameCanvas.playMusic(28);
                        } else {
                            GameCanvas.autoPlay = false;
                            GameCanvas.isDemo = false;
                            GameCanvas.handleSoundEvent(28);
                        }

                        GameCanvas.loadScene(1);
                        break;
                    case 12:
                        // Commands 12 and 13 both set the two cheat flags, blankScreen and
                        // cutsceneEnded, and enter scene 4. Command 12 first reinitializes tables,
                        // resets and saves, and reloads record 2 and the save data, then uses arg1
                        // for the screen and netStatus with area 0. Command 13 resets coins and
                        // takes the screen, netStatus and area from saveData[68].
                        this.clearAll();
                        GameCanvas.cheatEnabled = true;
                        GameCanvas.cheatUnlocked = true;
                        GameCanvas.initTables();
                        GameCanvas.resetAndSave();
                        GameCanvas.loadRecord(2);
                        GameCanvas.loadSaveData();
                        GameCanvas.resetGame();
                        GameCanvas.showScreen(arg1, 6);
                        GameCanvas.blankScreen = true;
                        GameCanvas.cutsceneEnded = true;
                        GameCanvas.netStatus = arg1;
                        GameCanvas.currentArea = 0;
                        GameCanvas.enterScene(4);
                        break;
                    case 13:
                        this.clearAll();
                        GameCanvas.cheatEnabled = true;
                        GameCanvas.cheatUnlocked = true;
                        GameCanvas.currentArea = GameCanvas.savedArea;
                        GameCanvas.coins = 0;
                        GameCanvas.showScreen(GameCanvas.saveData[68], 6);
                        GameCanvas.blankScreen = true;
                        GameCanvas.cutsceneEnded = true;
                        GameCanvas.netStatus = GameCanvas.saveData[68];
                        GameCanvas.currentArea = GameCanvas.saveData[68];
                        GameCanvas.enterScene(4);
                        break;
                    case 14:
                        // Saves musicTrack in savedMusicTrack before pushing a scene;
                        // command 23 copies it back after popping.
                        GameCanvas.infoTitleId = 3;
                        // infoTextId is taken from equipIds at the selected list position, so the
                        // entry order must match equipIds.
                        GameCanvas.infoTextId = GameCanvas.equipIds[this.selected];
                        GameCanvas.savedMusicTrack = GameCanvas.musicTrack;
                        GameCanvas.pushSceneAndLoad(19);
                        break;
                    case 17:
                        // Commands 17 and 18 share one shape: reset history and optionally more
                        // (arg1 0), then either load scene 28 for playKind 7 (17) or 8 (18), or
                        // unpause if paused, set coins to 5, restart actors for playKind 2, and
                        // enter scene 4 with screen mode 7 or 8.
                        GameCanvas.resetHistory();
                        if (arg1 == 0) {
                            GameCanvas.resetMenu();
                        }

                        if (GameCanvas.playKind == 7) {
                            GameCanvas.resetSelection();
                            GameCanvas.loadScene(28);
                        } else {
                            if (GameCanvas.gamePaused) {
                                GameCanvas.resetScroll();
                                GameCanvas.gamePaused = false;
                            }

                            GameCanvas.coins = 5;
                            if (GameCanvas.playKind == 2) {
                                GameCanvas.updateActors();
                                GameCanvas.pruneKillables();
                                GameCanvas.stopActors(false);
                                GameCanvas.startActors(false);
                                HuntingAnimal.clearActiveAnimal(null);
                            }

                            GameCanvas.showScreen(GameCanvas.currentArea, 7);
                            GameCanvas.enterScene(4);
                        }
                        break;
                    case 18:
                        GameCanvas.resetHistory();
                        if (arg1 == 0) {
                            GameCanvas.resetPanel();
                        }

                        // arg2 1 additionally resets the combo.
                        if (arg2 == 1) {
                            GameCanvas.resetCombo();
                        }

                        if (GameCanvas.playKind == 8) {
                            GameCanvas.resetBattle();
                            GameCanvas.loadScene(28);
                        } else {
                            if (GameCanvas.gamePaused) {
                                GameCanvas.resetScroll();
                                GameCanvas.gamePaused = false;
                            }

                            GameCanvas.coins = 5;
                            if (GameCanvas.playKind == 2) {
                                GameCanvas.updateActors();
                                GameCanvas.pruneKillables();
                                GameCanvas.stopActors(false);
                                GameCanvas.startActors(false);
                                HuntingAnimal.clearActiveAnimal(null);
                            }

                            GameCanvas.showScreen(GameCanvas.currentArea, 8);
                            GameCanvas.enterScene(4);
                        }
                        break;
                    case 19:
                        // Sets coins to 8 and uses screen mode 9 before entering scene 4.
                        GameCanvas.coins = 8;
                        GameCanvas.showScreen(GameCanvas.currentArea, 9);
                        GameCanvas.enterScene(4);
                        break;
                    case 21:
                        // Like command 14, except that the title and text ids come from arg1 and
                        // arg2.
                        GameCanvas.infoTitleId = arg1;
                        GameCanvas.infoTextId = arg2;
                        GameCanvas.savedMusicTrack = GameCanvas.musicTrack;
                        GameCanvas.pushSceneAndLoad(19);
                        break;
                    case 22:
                        GameCanvas.loadScene(17);
                        break;
                    case 23:
                        // Pops the scene and restores the music track stored by command 14 or 21.
                        GameCanvas.popScene();
                        GameCanvas.musicTrack = GameCanvas.savedMusicTrack;
                        break;
                    default:
                        break;
                }
            }
            // acted is set even when selected is -1 and no command ran, so the keys are still
            // cleared and a full repaint follows.
            acted = true;
        } else if (GameCanvas.hasAction(262144)) {
            this.moveSelection(this.selected + 1);
            acted = true;
        } else if (GameCanvas.hasAction(131072)) {
            this.moveSelection(this.selected - 1);
            acted = true;
        } else if (GameCanvas.hasAction(2048)) {
            this.popBack();
            acted = true;
        }

        // Chooses each view's sequence by priority: a focused node uses field 6; an active node
        // (flag 4) with attribute bit 1 and field 2 above 0 uses field 2; a node with flag 8 and
        // field 0 above 0 uses field 0; anything else uses field 3. A sequence change, or a frame
        // change after refreshRecord, marks the node dirty (flag 1) for partial repaint.
        for (int i = 0; i < this.nodeCount; ++i) {
            if (this.nodeViews[i] != null) {
                int nodeId = this.nodeIds[i];
                boolean hasChanged = false;
                int previousFrame = this.nodeViews[i].frameIndex;
                short fallbackSequenceId = this.getShortAttr(nodeId, 2);
                short backupSequenceId = this.getShortAttr(nodeId, 0);
                short currentSequenceId;
                // With selected at -1, isFocused is true for every node, so all views use field 6.
                if (this.isFocused(i)) {
                    currentSequenceId = this.getShortAttr(nodeId, 6);
                } else if (fallbackSequenceId > 0 && (this.nodeFlags[i] & 4) != 0 && (this
                        .getAttr(nodeId, 6) & 1) != 0) {
                    currentSequenceId = fallbackSequenceId;
                } else if (backupSequenceId > 0 && (this.nodeFlags[i] & 8) != 0) {
                    currentSequenceId = backupSequenceId;
                } else {
                    currentSequenceId = this.getShortAttr(nodeId, 3);
                }

                if (currentSequenceId != this.nodeViews[i].sequenceId) {
                    this.nodeViews[i].changeSequence(currentSequenceId);
                    hasChanged = true;
                }

                // A sequence of -1 is set on the view but not refreshed.
                if (currentSequenceId != -1) {
                    GameCanvas.refreshRecord(this.nodeViews[i]);
                }

                if (previousFrame != this.nodeViews[i].frameIndex) {
                    hasChanged = true;
                }

                if (hasChanged) {
                    this.nodeFlags[i] |= 1;
                }
            }
        }


        // tick runs from 0 to 12. Ticks 9 to 12 turn blinking text off (flag 16) and 0 to 8 turn
        // it on, so text is off for 4 of every 13 updates. Example: tick going from 8 to 9 sets
        // flag 16 and dirties the node; from 12 it wraps to 0 and the flag clears.
        ++this.tick;
        this.tick %= 13;

        // blinking text: flag 16 toggles with the 13-step tick
        for (int i = 0; i < this.nodeCount; ++i) {
            // Only nodes with attribute bit 2048 and a text id (field 7) that are not hidden by
            // flag 32 blink. The flag changes only at the two edges, so such a node is dirtied
            // twice per cycle.
            if ((this.getAttr(this.nodeIds[i], 6) & 2048) != 0 && (this.nodeFlags[i] & 32) == 0) {
                if (this.getAttr(this.nodeIds[i], 7) >= 0) {
                    boolean blinkOff = (this.nodeFlags[i] & 16) != 0;
                    boolean changed = false;
                    if (this.tick >= 9 && !blinkOff) {
                        this.nodeFlags[i] |= 16;
                        changed = true;
                    } else if (this.tick < 9 && blinkOff) {
                        this.nodeFlags[i] &= ~16;
                        changed = true;
                    }

                    if (changed) {
                        this.nodeFlags[i] |= 1;
                    }
                }
            }
        }

        if (acted) {
            GameCanvas.repaintAll = true;
            GameCanvas.clearKeys();
        }

    }

    /**
     * Loads the node's image list (field 15) into Sprite frame slots and its string list (field
     * 16) into string slots, both by list position k, mapping each entry through imageIds or
     * stringIds. layoutNode and paintNode call it right before measuring or drawing the node's
     * text, so at that moment the slots hold this node's data.
     */
    private void loadResources(int id) {
        int imageCount = GameCanvas.countChildren(21, GameCanvas.readInt(21, 4, id, 15));

        for (int k = 0; k < imageCount; ++k) {
            byte[] frame = GameCanvas.getFrameBytes(this.imageIds[GameCanvas.readRootInt(21,
                    GameCanvas.readInt(21, 4, id, 15), k)]);
            Sprite.loadFrame(frame, k);
        }

        int stringCount = GameCanvas.countChildren(21, GameCanvas.readInt(21, 4, id, 16));

        for (int k = 0; k < stringCount; ++k) {
            Sprite.setStringId(this.stringIds[GameCanvas.readRootInt(21,
                    GameCanvas.readInt(21, 4, id, 16), k)], k);
        }

    }

    /**
     * Computes the rectangle of flattened node id and, recursively, of its subtree. Children are
     * placed relative to a zero origin and then moved into place with offsetRects. Rectangles only
     * grow from what they hold on entry, which is why relayout zeroes them first.
     */
    private void layoutNode(int id) {
        int[] rectArray = nodeRects[id];
        int nodeId = nodeIds[id];

        // flag 0x20000: node takes the whole clip area
        if ((getAttr(nodeId, 6) & 131072) != 0) {
            rectArray[0] = clipX;
            rectArray[1] = clipY;
            rectArray[2] = clipWidth;
            rectArray[3] = clipHeight;
        }

        short index;
        if (nodeViews[id] != null) {
            if ((index = getShortAttr(nodeId, 3)) < 0)
                index = getShortAttr(nodeId, 2);

            // Unless attribute bit 8192 is set, the rectangle grows to cover the sprite bounds
            // that getBounds leaves in GameCanvas.metrics, used here as x, y, width and height.
            if ((getAttr(nodeId, 6) & 8192) == 0) {
                GameCanvas.getBounds(this.nodeViews[id].animData, index, -1, 0);
                rectArray[0] = rectArray[0] < GameCanvas.metrics[0] ? rectArray[0] : GameCanvas.metrics[0];
                rectArray[1] = rectArray[1] < GameCanvas.metrics[1] ? rectArray[1] : GameCanvas.metrics[1];
                rectArray[2] = rectArray[2] > GameCanvas.metrics[2] ? rectArray[2] : GameCanvas.metrics[2];
                rectArray[3] = rectArray[3] > GameCanvas.metrics[3] ? rectArray[3] : GameCanvas.metrics[3];
            }
        }

        int textId;
        // Text grows the rectangle to its measured size, laid out with a maximum width of 4096.
        if ((textId = getAttr(nodeId, 7)) >= 0) {
            int font = getFontIndex(nodeId, 0);
            loadResources(nodeId);
            int color = getAttr(nodeId, 9);
            byte[] text = GameCanvas.getFrameBytes(textId);
            int width = GameCanvas.sprites[font].getLayoutSize(text, 4096, color, 0, 0);
            int height = GameCanvas.sprites[font].getLayoutHeight(text, width);
            if (width > rectArray[2]) {
                rectArray[2] = width;
            }

            if (height > rectArray[3]) {
                rectArray[3] = height;
            }
        }

        int val;
        // Fields 4 and 5 act as minimum width and height. -1 means no minimum, since it never
        // exceeds a size of 0 or more.
        if ((val = getAttr(nodeId, 4)) > rectArray[2]) {
            rectArray[2] = val;
        }

        if ((val = getAttr(nodeId, 5)) > rectArray[3]) {
            rectArray[3] = val;
        }

        int children;
        // A hidden node (flag 32) gets zero size, and its children are not laid out.
        if (hasFlag(id, 32)) {
            rectArray[2] = 0;
            rectArray[3] = 0;
        } else if ((children = childCounts[id]) > 0) {
            // place each flowing child after the previous flowing one
            int previous = id;
            int child = id + 1;
            // The node's own position is set aside and its origin set to 0 so that children are
            // placed relative to it; the position is put back after sizing.
            int offsetTrackX = rectArray[0];
            int offsetTrackY = rectArray[1];
            rectArray[0] = 0;
            rectArray[1] = 0;

            for (int k = 0; k < children; ++k) {
                if (k != 0) {
                    child = nextSibling(child);
                }

                layoutNode(child);
                int xOff = 0;
                int yOff = 0;
                int childId = nodeIds[child];
                int parentId = nodeIds[parentIndex[child]];
                // Each flowing child after the first starts at the previous flowing child's
                // position plus that child's height (vertical parent, no bit 4096) or width (bit
                // 4096). Children with bit 65536 or 131072 are out of flow: only their field 0 and
                // 1 offsets apply, and they never become previous. Example: in a vertical parent
                // whose first child sits at y 0 with height 20, a second child with field 1 = 4
                // lands at y 24.
                if (previous != parentIndex[child] && (getAttr(childId, 6) & 196608) == 0) {
                    int[] previousRect = this.nodeRects[previous];
                    if ((getAttr(parentId, 6) & 4096) == 0) {
                        yOff += previousRect[3];
                    } else {
                        xOff += previousRect[2];
                    }

                    xOff += previousRect[0];
                    yOff += previousRect[1];
                }

                this.offsetRects(child, xOff + getAttr(childId, 0), yOff + getAttr(childId, 1));
                if ((getAttr(nodeIds[child], 6) & 196608) == 0) {
                    previous = child;
                }
            }

            // grow to fit the children
            boolean isVertical = (getAttr(nodeId, 6) & 4096) == 0;
            int contentWidth = 0;
            int contentHeight = 0;
            child = id + 1;

            for (int k = 0; k < children; ++k) {
                if (k != 0) {
                    child = nextSibling(child);
                }

                int childId = nodeIds[child];
                int[] rect = nodeRects[child];
                // Only children without bits 16384, 65536 and 131072 count here. A vertical node
                // takes the widest child and the sum of heights, a horizontal one the reverse.
                // Example: vertical children 30x10 and 50x12 give content 50x22.
                if ((getAttr(childId, 6) & 212992) == 0) {
                    if (isVertical) {
                        if (rect[2] > contentWidth) {
                            contentWidth = rect[2];
                        }

                        contentHeight += rect[3];
                    } else {
                        if (rect[3] > contentHeight) {
                            contentHeight = rect[3];
                        }

                        contentWidth += rect[2];
                    }
                }
            }

            child = id + 1;

            int attributes;
            for (int k = 0; k < children; ++k) {
                if (k != 0) {
                    child = nextSibling(child);
                }

                int childId = nodeIds[child];
                int[] rectToTest = nodeRects[child];
                // Children with bit 65536, unless they also have 16384, must fit inside the node,
                // so they raise the content size to their own size.
                if (((attributes = getAttr(childId, 6)) & 65536) != 0
                        && (attributes & 16384) == 0) {
                    if (rectToTest[2] > contentWidth) {
                        contentWidth = rectToTest[2];
                    }

                    if (rectToTest[3] > contentHeight) {
                        contentHeight = rectToTest[3];
                    }
                }
            }

            if (contentWidth > rectArray[2]) {
                rectArray[2] = contentWidth;
            }

            if (contentHeight > rectArray[3]) {
                rectArray[3] = contentHeight;
            }

            // share the free space among flowing children without a fixed size
            int flowCount = 0;
            int autoSize = 0;
            child = id + 1;

            for (int k = 0; k < children; ++k) {
                if (k != 0) {
                    child = nextSibling(child);
                }

                int childId = nodeIds[child];
                int[] childRect = nodeRects[child];
                if ((getAttr(childId, 6) & 196608) == 0) {
                    if (isVertical) {
                        if (getAttr(childId, 5) == -1) {
                            autoSize += childRect[3];
                        }

                        ++flowCount;
                    } else {
                        if (getAttr(childId, 4) == -1) {
                            autoSize += childRect[2];
                        }

                        ++flowCount;
                    }
                }
            }

            // share is the main-axis size minus the sizes of auto-sized flowing children, divided
            // by all flowing children, fixed ones included. Example: a vertical node 100 tall with
            // two auto children of heights 20 and 30 gives (100 - 50) / 2 = 25, so they become 45
            // and 55 tall.
            int share = isVertical ? rectArray[3] : rectArray[2];
            if (flowCount != 0) {
                share = (share - autoSize) / flowCount;
            }

            child = id + 1;

            for (int k = 0; k < children; ++k) {
                if (k != 0) {
                    child = nextSibling(child);
                }

                int childId = nodeIds[child];
                int[] childRect = nodeRects[child];
                int fixedWidth = getAttr(childId, 4);
                int fixedHeight = getAttr(childId, 5);
                // Auto-sized flowing children take the parent's size across the flow and gain
                // share along it. Auto-sized children with bit 65536 take the parent's full size
                // in both axes. Children with only bit 131072 keep their size.
                if (((attributes = getAttr(childId, 6)) & 196608) == 0) {
                    if (fixedWidth == -1) {
                        if (isVertical) {
                            childRect[2] = rectArray[2];
                        } else {
                            childRect[2] += share;
                        }
                    }

                    if (fixedHeight == -1) {
                        if (isVertical) {
                            childRect[3] += share;
                        } else {
                            childRect[3] = rectArray[3];
                        }
                    }
                } else if ((attributes & 65536) != 0) {
                    if (fixedWidth == -1) {
                        childRect[2] = rectArray[2];
                    }

                    if (fixedHeight == -1) {
                        childRect[3] = rectArray[3];
                    }
                }
            }

            // The saved position comes back, and padding is added on both sides: field 3 twice to
            // the width, field 2 twice to the height.
            rectArray[0] = offsetTrackX;
            rectArray[1] = offsetTrackY;
            rectArray[2] += getAttr(nodeId, 3) << 1;
            rectArray[3] += getAttr(nodeId, 2) << 1;

            // align the children inside this node
            int align = getAttr(nodeId, 6);
            int padX = getAttr(nodeId, 3);
            int padY = getAttr(nodeId, 2);
            // rootX and rootY read the root's rectangle. While the root lays out its children it
            // has set its own origin to 0, so for any other node these are 0 and the node ends at
            // 0,0 for its parent to move. Only for the root do they hold its real position.
            int rootX = nodeRects[0][0];
            int rootY = nodeRects[0][1];
            rectArray[0] = 0;
            rectArray[1] = 0;
            int flowSize = 0;
            child = id + 1;

            for (int k = 0; k < childCounts[id]; ++k) {
                int xOffset = 0;
                int yOffset = 0;
                if (k != 0) {
                    child = nextSibling(child);
                }

                int[] childRect = nodeRects[child];
                int childId = nodeIds[child];
                // Each child is aligned across the flow by the parent's bits: 262144 puts it at
                // padX, 524288 centres it and 1048576 puts it padX from the right edge, with
                // 2097152, 4194304 and 8388608 doing the same vertically with padY. Out-of-flow
                // children are aligned along the flow the same way, while flowing ones add their
                // main size to flowSize. Bit 256 on a child skips its alignment. Example: width
                // 100, child 40, centred, moves by 30.
                if ((getAttr(childId, 6) & 131072) == 0) {
                    if (isVertical) {
                        if ((getAttr(childId, 6) & 256) == 0) {
                            if ((align & 262144) != 0) {
                                xOffset = padX;
                            } else if ((align & 524288) != 0) {
                                xOffset = (rectArray[2] - childRect[2]) >> 1;
                            } else if ((align & 1048576) != 0) {
                                xOffset = rectArray[2] - childRect[2] - padX;
                            }
                        }

                        if ((getAttr(childId, 6) & 196608) != 0) {
                            if ((getAttr(childId, 6) & 256) == 0) {
                                if ((align & 2097152) != 0) {
                                    yOffset = padY;
                                } else if ((align & 4194304) != 0) {
                                    yOffset = (rectArray[3] - childRect[3]) >> 1;
                                } else if ((align & 8388608) != 0) {
                                    yOffset = rectArray[3] - childRect[3] - padY;
                                }
                            }
                        } else {
                            flowSize += childRect[3];
                        }
                    } else {
                        if ((getAttr(childId, 6) & 256) == 0) {
                            if ((align & 2097152) != 0) {
                                yOffset = padY;
                            } else if ((align & 4194304) != 0) {
                                yOffset = (rectArray[3] - childRect[3]) >> 1;
                            } else if ((align & 8388608) != 0) {
                                yOffset = rectArray[3] - childRect[3] - padY;
                            }
                        }

                        if ((getAttr(childId, 6) & 196608) != 0) {
                            if ((getAttr(childId, 6) & 256) == 0) {
                                if ((align & 262144) != 0) {
                                    xOffset = padX;
                                } else if ((align & 524288) != 0) {
                                    xOffset = (rectArray[2] - childRect[2]) >> 1;
                                } else if ((align & 1048576) != 0) {
                                    xOffset = rectArray[2] - childRect[2] - padX;
                                }
                            }
                        } else {
                            flowSize += childRect[2];
                        }
                    }
                }

                this.offsetRects(child, xOffset, yOffset);
            }

            // This pass moves every flowing child by one common amount so the whole block is
            // aligned. Example: height 100, flowSize 60 and bit 4194304 move each flowing child
            // down by 20.
            child = id + 1;

            for (int k = 0; k < childCounts[id]; ++k) {
                if (k != 0) {
                    child = this.nextSibling(child);
                }

                int childId = nodeIds[child];
                int xOffset = 0;
                int yOffset = 0;
                if ((getAttr(childId, 6) & 196608) == 0) {
                    if (isVertical) {
                        if ((align & 2097152) != 0) {
                            yOffset = padY;
                        } else if ((align & 4194304) != 0) {
                            yOffset = (rectArray[3] - flowSize) >> 1;
                        } else if ((align & 8388608) != 0) {
                            yOffset = rectArray[3] - flowSize - padY;
                        }
                    } else if ((align & 262144) != 0) {
                        xOffset = padX;
                    } else if ((align & 524288) != 0) {
                        xOffset = (rectArray[2] - flowSize) >> 1;
                    } else if ((align & 1048576) != 0) {
                        xOffset = rectArray[2] - flowSize - padX;
                    }
                }

                this.offsetRects(child, xOffset, yOffset);
            }

            // For the root, the children are shifted by its real position; for a non-root node
            // with bit 131072, rootX and rootY are 0 here. Children with bit 131072 are skipped
            // and keep their own coordinates.
            if (id == 0 || (getAttr(nodeId, 6) & 131072) != 0) {
                child = id + 1;

                for (int k = 0; k < childCounts[id]; ++k) {
                    if (k != 0) {
                        child = this.nextSibling(child);
                    }

                    if ((getAttr(nodeIds[child], 6) & 131072) == 0) {
                        this.offsetRects(child, rootX, rootY);
                    }
                }
            }

            rectArray[0] = rootX;
            rectArray[1] = rootY;
        } else if (rectArray[2] != 0 && rectArray[3] != 0) {
            rectArray[2] += getAttr(nodeId, 3) << 1;
            rectArray[3] += getAttr(nodeId, 2) << 1;
        }

        // A node with a fixed width or height (field 4 or 5 not -1) that still ends with zero in
        // that dimension gets flags 32 and 64. Painting then skips it, and collectVisible no
        // longer lists it.
        if (rectArray[2] == 0 && getAttr(nodeId, 4) != -1 || rectArray[3] == 0 && getAttr(nodeId, 5) != -1) {
            setFlag(id, 96, false);
        }

    }

    /**
     * Moves node id and its descendants, the contiguous slots id to id + subtreeSize(id), by dx
     * and dy. Nodes with attribute bit 131072 stay in place, but their descendants are still
     * moved.
     */
    private void offsetRects(int id, int dx, int dy) {
        int count = this.subtreeSize(id);

        for (int k = id; k < count + id + 1; k++) {
            if ((this.getAttr(this.nodeIds[k], 6) & 131072) == 0) {
                this.nodeRects[k][0] = this.nodeRects[k][0] + dx;
                this.nodeRects[k][1] = this.nodeRects[k][1] + dy;
            }
        }

    }

    /**
     * Draws the tree inside the menu's clip, then clears flags 1 and 2 on every built node so the
     * next partial repaint starts from a clean state.
     */
    public final void paint(Graphics g) {
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        this.paintNode(g, 0, -1);

        for (int i = 0; i < this.nodeCount; i++) {
            if (this.nodeRects[i] != null) {
                this.nodeFlags[i] &= ~1;
                this.nodeFlags[i] &= ~2;
            }
        }
    }

    /**
     * Draws node idx, then its children, then its border. A clipIndex of -1 is a normal pass; any
     * other value is a nested pass that redraws only what overlaps node clipIndex and stops on
     * reaching it. Returns 0 to stop the whole traversal and 1 to continue.
     */
    private int paintNode(Graphics g, int idx, int clipIndex) {
        int[] rect = this.nodeRects[idx];
        int rectX = rect[0];
        int rectY = rect[1];
        int rectW = rect[2];
        int rectH = rect[3];
        int id = this.nodeIds[idx];
        int attributes = this.getAttr(id, 6);
        int bg = this.getAttr(id, 10);
        // While GameCanvas.fullRepaintsLeft is positive, each call forces a full repaint and counts it
        // down by one.
        if (GameCanvas.fullRepaintsLeft > 0) {
            GameCanvas.repaintAll = true;
            --GameCanvas.fullRepaintsLeft;
        }

        // partial redraw: only repaint nodes marked dirty
        if (!GameCanvas.repaintAll && !GameCanvas.repaintAlways) {
            // In a nested pass, reaching the target returns 0, and paintChildren passes that up,
            // so only nodes drawn before it in tree order, those behind it, are redrawn.
            if (idx == clipIndex) {
                return 0;
            }

            // Hidden (32) or blink-off (16) nodes are skipped, except blinking ones, which
            // continue so their area can be redrawn when the text turns off.
            if (this.hasFlag(idx, 48) && (this.getAttr(id, 6) & 2048) == 0) {
                return 1;
            }

            // A dirty node (flag 1) not yet repainted (flag 2) first gets what lies behind it
            // redrawn, through a nested pass from the root clipped to its rectangle. When the game
            // is paused and the background colour's top byte is not 0, the game background is
            // drawn first, plus actors for playKind 6. Attribute bit 32768 skips this backdrop
            // step. Flag 2 limits it to one repaint per paint, and the node itself is drawn below.
            if ((this.nodeFlags[idx] & 1) != 0 && (this.nodeFlags[idx] & 2) == 0) {
                if ((attributes & 32768) == 0) {
                    GameCanvas.saveClip(g);
                    g.setClip(rectX, rectY, rectW, rectH);
                    if (GameCanvas.isGamePaused() && bg >>> 24 != 0) {
                        GameCanvas.drawBackground();
                        if (GameCanvas.playKind == 6) {
                            GameCanvas.drawActors();
                        }
                    }

                    this.paintNode(g, 0, idx);
                    GameCanvas.restoreClip(g);
                }

                this.nodeFlags[idx] |= 2;
            } else if (clipIndex == -1) {
                return this.paintChildren(g, idx, clipIndex);
            }
        }

        // In a nested pass, nodes that do not overlap the target are not drawn, but their children
        // are still checked.
        if (clipIndex != -1 && !GameCanvas.rectsOverlap(this.nodeRects[clipIndex], rect)) {
            return this.paintChildren(g, idx, clipIndex);
        }

        // The area behind a blink-off node has already been redrawn, so returning here leaves its
        // text off.
        if (this.hasFlag(idx, 48)) {
            return 1;
        }

        GameCanvas.saveClipTo(g, GameCanvas.nodeClip);
        // The fill covers the node's rectangle intersected with the current clip; colour -1 means
        // no fill.
        if (bg != -1) {
            GameCanvas.drawRect[0] = GameCanvas.nodeClip[0];
            GameCanvas.drawRect[1] = GameCanvas.nodeClip[1];
            GameCanvas.drawRect[2] = GameCanvas.nodeClip[2];
            GameCanvas.drawRect[3] = GameCanvas.nodeClip[3];
            GameCanvas.intersectRects(GameCanvas.drawRect, rect, GameCanvas.drawRect);
            this.fillColorRect(g, GameCanvas.drawRect, bg);
        }

        boolean focused = false;
        if (this.isFocused(idx)) {
            focused = true;
        }

        int padX = this.getAttr(id, 3);
        int padY = this.getAttr(id, 2);
        if (nodeViews[idx] != null) {
            int offsetX = 0;
            int offsetY = 0;
            short sequence;
            if ((sequence = this.getShortAttr(id, 3)) < 0) {
                sequence = this.getShortAttr(id, 2);
            }

            GameCanvas.getBounds(this.nodeViews[idx].animData, sequence, -1, 0);
            // Unless the sprite is tiled in that axis (1024 across, 512 down), it is aligned like
            // text. The offsets subtract padX and padY because startX and startY add them back.
            if ((attributes & 1024) == 0) {
                if ((attributes & 524288) != 0) {
                    offsetX = (rectW - GameCanvas.metrics[2] >> 1) - padX;
                } else if ((attributes & 1048576) != 0) {
                    offsetX = rectW - GameCanvas.metrics[2] - padX;
                }
            }

            if ((attributes & 512) == 0) {
                if ((attributes & 4194304) != 0) {
                    offsetY = (rectH - GameCanvas.metrics[3] >> 1) - padY;
                } else if ((attributes & 8388608) != 0) {
                    offsetY = rectH - GameCanvas.metrics[3] - padY;
                }
            }

            // tiled when stretched (flags 0x400 / 0x200)
            int startX = rectX + padX + offsetX;
            int startY = rectY + padY + offsetY;
            int endX = startX + GameCanvas.metrics[2];
            int endY = startY + GameCanvas.metrics[3];
            // Example: a sprite 16 wide in a rectangle at x 10, width 60, padX 2, with bit 1024,
            // gives startX 12 and endX 68, so copies are drawn at 12, 28, 44 and 60 and the last
            // is cut at 68 by the clip.
            if ((attributes & 1024) != 0) {
                endX = rectX + rectW - padX;
            }

            if ((attributes & 512) != 0) {
                endY = rectY + rectH - padY;
            }

            GameCanvas.saveClipTo(g, GameCanvas.drawRect);
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();
            int left = startX;
            int top = startY;
            int right = endX;
            int bottom = endY;
            // The clip is narrowed to the sprite area intersected with the current clip so tiles
            // stop at the edges; restoreClipFrom puts the saved clip back afterwards.
            if (startX < oldClipX) {
                left = oldClipX;
            }

            if (startY < oldClipY) {
                top = oldClipY;
            }

            if (right > oldClipX + oldClipWidth) {
                right = oldClipX + oldClipWidth;
            }

            if (bottom > oldClipY + oldClipHeight) {
                bottom = oldClipY + oldClipHeight;
            }

            g.setClip(left, top, right - left, bottom - top);

            for (int x = startX; x < endX; x += GameCanvas.metrics[2]) {
                for (int y = startY; y < endY; y += GameCanvas.metrics[3]) {
                    // renderKey is set from field 4 before each copy is drawn.
                    this.nodeViews[idx].renderKey = this.getShortAttr(id, 4);
                    this.nodeViews[idx].draw(g, x, y);
                }
            }

            GameCanvas.restoreClipFrom(g, GameCanvas.drawRect);
        }

        int textId;
        if ((textId = this.getAttr(id, 7)) >= 0) {
            int font = this.getFontIndex(id, 0);
            this.loadResources(id);
            int color = this.getAttr(id, 9);
            byte[] text = GameCanvas.getFrameBytes(textId);
            int textWidth = GameCanvas.sprites[font].getLayoutSize(text, 4096, color, 0, 0);
            int textHeight = GameCanvas.sprites[font].getLayoutHeight(text, textWidth);
            int offsetX = 0;
            int offsetY = 0;
            // Example: rect width 100, text width 40, padX 4. Bit 524288 gives offsetX 30 - 4 =
            // 26, so the text is drawn at rectX + 30, centred; bit 1048576 gives 56, so it is
            // drawn at rectX + 60, flush right.
            if ((attributes & 524288) != 0) {
                offsetX = (rectW - textWidth >> 1) - padX;
            } else if ((attributes & 1048576) != 0) {
                offsetX = rectW - textWidth - padX;
            }

            if ((attributes & 4194304) != 0) {
                offsetY = (rectH - textHeight >> 1) - padY;
            } else if ((attributes & 8388608) != 0) {
                offsetY = rectH - textHeight - padY;
            }

            // The palette depends on state, in priority order: focused uses font column 4, active
            // (flag 4) column 2, flag 8 column 1, and otherwise column 3. Palette 0 is set again
            // after drawing, since the font sprite is shared by all nodes.
            if (focused) {
                GameCanvas.sprites[font].setPalette(this.getFontIndex(id, 4));
            } else if ((this.nodeFlags[idx] & 4) != 0) {
                GameCanvas.sprites[font].setPalette(this.getFontIndex(id, 2));
            } else if ((this.nodeFlags[idx] & 8) != 0) {
                GameCanvas.sprites[font].setPalette(this.getFontIndex(id, 1));
            } else {
                GameCanvas.sprites[font].setPalette(this.getFontIndex(id, 3));
            }

            GameCanvas.sprites[font].drawLayout(g, text, rectX + padX + offsetX, rectY + padY + offsetY, 4096, textWidth, 0, 0);
            GameCanvas.sprites[font].setPalette(0);
        }

        // The node's starting clip is restored before the children, so they draw within it rather
        // than within the clip set for the fill or sprite.
        GameCanvas.restoreClipFrom(g, GameCanvas.nodeClip);
        // Children are painted before the border, so the border lies on top; the children's result
        // is what this call returns.
        int result = this.paintChildren(g, idx, clipIndex);
        int frameId;
        if ((frameId = this.getAttr(id, 11)) >= 0) {
            // border made of 8 parts: 4 corners, then top, bottom, left and right edges
            GameCanvas.saveClipTo(g, GameCanvas.drawRect);
            g.setClip(0, 0, 176, 220);
            Sprite frame = GameCanvas.spriteSets[GameCanvas.spriteSet][11];
            // Part indices are frameId * 8 plus 0 to 7 in slot 11 of the current sprite set. The
            // clip is opened to the full 176 x 220 area while the parts are drawn.
            int base = frameId << 3;
            int topOffset = frame.getOffsetY(base + 4);
            int bottomOffset = frame.getOffsetY(base + 5);
            int leftOffset = frame.getOffsetX(base + 6);
            int rightOffset = frame.getOffsetX(base + 7);
            int topLeftX = frame.getOffsetX(base);
            int topLeftY = frame.getOffsetY(base);
            frame.drawPart(g, base, rectX - leftOffset, rectY - topOffset, 0);
            int topRightX = frame.getOffsetX(base + 1);
            int topRightY = frame.getOffsetY(base + 1);
            frame.drawPart(g, base + 1, rectX + rectW - topRightX + rightOffset, rectY - topOffset, 0);
            int bottomLeftX = frame.getOffsetX(base + 2);
            int bottomLeftY = frame.getOffsetY(base + 2);
            frame.drawPart(g, base + 2, rectX - leftOffset, rectY + rectH - bottomLeftY + bottomOffset, 0);
            int bottomRightX = frame.getOffsetX(base + 3);
            int bottomRightY = frame.getOffsetY(base + 3);
            frame.drawPart(g, base + 3, rectX + rectW - bottomRightX + rightOffset, rectY + rectH - bottomRightY + bottomOffset, 0);
            // The top and bottom edges repeat their parts, stepping by the top part's getOffsetX
            // value, from after the left corner to where the right corner begins; the clip's right
            // limit cuts the last copy. The left and right edges do the same vertically, stepping
            // by the left part's getOffsetY value.
            int stepX = frame.getOffsetX(base + 4);
            int x = rectX + topLeftX - leftOffset;
            int limit = rectX + rectW - topRightX + rightOffset;
            g.setClip(0, 0, limit, 220);
            for (; x < limit; x += stepX) {
                frame.drawPart(g, base + 4, x, rectY - topOffset, 0);
            }

            x = rectX + bottomLeftX - leftOffset;
            limit = rectX + rectW - bottomRightX + rightOffset;
            g.setClip(0, 0, limit, 220);
            for (; x < limit; x += stepX) {
                frame.drawPart(g, base + 5, x, rectY + rectH, 0);
            }

            int stepY = frame.getOffsetY(base + 6);
            int y = rectY + topLeftY - topOffset;
            limit = rectY + rectH - bottomLeftY + bottomOffset;
            g.setClip(0, 0, 176, limit);
            for (; y < limit; y += stepY) {
                frame.drawPart(g, base + 6, rectX - leftOffset, y, 0);
            }

            y = rectY + topRightY - topOffset;
            limit = rectY + rectH - bottomRightY + bottomOffset;
            g.setClip(0, 0, 176, limit);
            for (; y < limit; y += stepY) {
                frame.drawPart(g, base + 7, rectX + rectW, y, 0);
            }

            // The full area and then the saved clip are restored.
            g.setClip(0, 0, 176, 220);
            GameCanvas.restoreClipFrom(g, GameCanvas.drawRect);
        }

        return result;
    }

    // The top byte of the colour is its alpha: 255 draws nothing, 0 is opaque.
    private void fillColorRect(Graphics g, int[] area, int color) {
        int x = area[0];
        int y = area[1];
        int w = area[2];
        int h = area[3];
        int alpha;
        // The area is clamped to the menu's clip. For alpha 0 it is filled through Graphics and
        // the clip is left set to that area, which paintNode undoes with restoreClipFrom. Any
        // other alpha below 255 goes to GameCanvas.fillAlphaRect with the RGB part. Example:
        // 0x80FF0000 gives alpha 128 and colour 0xFF0000.
        if ((alpha = color >>> 24) != 255) {
            if (x < this.clipX) {
                x = this.clipX;
            }

            if (y < this.clipY) {
                y = this.clipY;
            }

            if (x + w > this.clipX + this.clipWidth) {
                w = this.clipX + this.clipWidth - x;
            }

            if (y + h > this.clipY + this.clipHeight) {
                h = this.clipY + this.clipHeight - y;
            }

            if (alpha == 0) {
                g.setColor(color);
                g.setClip(x, y, w, h);
                g.fillRect(x, y, w, h);
            } else {
                GameCanvas.fillAlphaRect(g, x, y, w, h, color & 0xffffff, alpha);
            }
        }
    }

    /**
     * Paints the direct children in order, stopping at the first that returns 0 and passing 0 up
     * so a nested pass ends at every level.
     */
    private int paintChildren(Graphics g, int parentIdx, int clipIndex) {
        int count;
        if ((count = this.childCounts[parentIdx]) > 0) {
            int childIdx = parentIdx + 1;

            for (int k = 0; k < count; ++k) {
                if (k != 0) {
                    childIdx = this.nextSibling(childIdx);
                }

                if (this.paintNode(g, childIdx, clipIndex) == 0) {
                    return 0;
                }
            }
        }

        return 1;
    }

    /**
     * Compares a flattened index with the selected entry's node; with selected at -1, every node
     * counts as focused.
     */
    private boolean isFocused(int i) {
        if (this.selected == -1) {
            return true;
        } else {
            return i == this.visibleNodes[this.selected];
        }
    }

    public final boolean hasNodes() {
        return this.nodeCount != 0;
    }

    public final boolean isStackEmpty() {
        return this.stackDepth == 0;
    }

    private boolean hasFlag(int i, int f) {
        return (this.nodeFlags[i] & f) != 0;
    }

    /**
     * setFlag with isClear true clears the flag, so this shows a node when the flag is 32.
     */
    private void clearHidden(int idx, int flag) {
        this.setFlag(idx, flag, true);
    }

    public final void setFlag(int idx, int flag, boolean isClear) {
        if (isClear) {
            this.nodeFlags[idx] &= ~flag;
        } else {
            this.nodeFlags[idx] |= flag;
        }

    }

    /**
     * Sets the flag on each direct child only, not on deeper descendants.
     */
    public final void markChildren(int idx, int flag, boolean propagate) {
        int cnt;
        if ((cnt = this.childCounts[idx]) > 0) {
            int child = idx + 1;

            for (int i = 0; i < cnt; ++i) {
                if (i != 0) {
                    child = this.nextSibling(child);
                }

                this.setFlag(child, flag, false);
            }
        }

    }

    /**
     * For every child subtree, propagate true clears the flag and false sets it: with 32 it shows
     * or hides them.
     */
    public final void setSubtreeFlag(int idx, int flag, boolean propagate) {
        int cnt;
        if ((cnt = this.childCounts[idx]) > 0) {
            int child = idx + 1;

            for (int i = 0; i < cnt; ++i) {
                if (i != 0) {
                    child = this.nextSibling(child);
                }

                int sub = this.subtreeSize(child);

                // The slots from child to child + sub are the child and all its descendants.
                for (int j = 0; j < sub + 1; ++j) {
                    this.setFlag(child + j, flag, propagate);
                }
            }
        }

    }

    /**
     * First slot after idx's subtree. For a last child this points past the parent's subtree, so
     * callers count children rather than test this index.
     */
    private int nextSibling(int idx) {
        return idx + this.subtreeSize(idx) + 1;
    }

    /**
     * Counts all descendants: each child begins right after the previous child's subtree. Example
     * with A0, B1, C2, D3: B adds 1 + 1 = 2, D starts at 3 and adds 1, so A's size is 3 and
     * nextSibling(1) is 3.
     */
    private int subtreeSize(int idx) {
        int sz = 0;

        for (int i = 0; i < this.childCounts[idx]; ++i) {
            sz += this.subtreeSize(idx + sz + 1) + 1;
        }

        return sz;
    }

    /**
     * Returns the first slot at or after startIdx that holds resource id nodeId, or -1. A resource
     * id used twice in the tree occupies several slots.
     */
    public final int indexOfNode(int startIdx, int nodeId) {
        for (int i = startIdx; i < this.nodeCount; ++i) {
            if (this.nodeIds[i] == nodeId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Position in visibleNodes of flattened index idx, or -1; the reverse of the
     * visibleNodes[selected] lookup.
     */
    public final int visibleIndexOf(int idx) {
        for (int i = 0; i < this.visibleCount; ++i) {
            if (this.visibleNodes[i] == idx) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads field fieldId of row idx in section 4 of resource 21. The reader depends on the field:
     * readShort for 0, 1, 4, 5 and 9, readByte for 2, 3 and 11, and readInt for the rest.
     */
    private static int getAttr(int idx, int fieldId) {
        switch (fieldId) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 9:
                return GameCanvas.readShort(21, 4, idx, fieldId);
            case 2:
            case 3:
            case 11:
                return GameCanvas.readByte(21, 4, idx, fieldId);
            default:
                return GameCanvas.readInt(21, 4, idx, fieldId);
        }
    }

    /**
     * Command data lives in section 0 at the row given by field 13: column 0 is the command code,
     * and columns 1 and 2 are its arguments. Without a command row, every column reads as 0.
     */
    private int getCommand(int idx, int cmdType) {
        int commandId;
        return (commandId = this.getAttr(idx, 13)) >= 0
                ? GameCanvas.readInt(21, 0, commandId, cmdType) : 0;
    }

    /**
     * Field 14 names a list in resource 21. Its length is the child count, and childAt reads its
     * entries as child resource ids.
     */
    private static int childCount(int idx) {
        return GameCanvas.countChildren(21, GameCanvas.readInt(21, 4, idx, 14));
    }

    private static int childAt(int idx, int childIdx) {
        return GameCanvas.readRootInt(21, GameCanvas.readInt(21, 4, idx, 14), childIdx);
    }

    // Fields whose bit is set in field 1 are looked up through attrRemap.
    private short getShortAttr(int idx, int fieldId) {
        int id;
        // Field 12 names the row in section 2. Without one (-1), every field reads -1, which the >
        // 0 and >= 0 tests elsewhere treat as absent. The mask bits are 4 for field 3, 16 for
        // field 0, 32 for field 2, 8 for field 6, 2 for field 4 and 1 for field 5; other fields
        // are read directly.
        if ((id = this.getAttr(idx, 12)) >= 0) {
            if ((fieldId == 3 && (GameCanvas.readShort(21, 2, id, 1) & 4) != 0)
                    || (fieldId == 0 && (GameCanvas.readShort(21, 2, id, 1) & 16) != 0)
                    || (fieldId == 2 && (GameCanvas.readShort(21, 2, id, 1) & 32) != 0)
                    || (fieldId == 6 && (GameCanvas.readShort(21, 2, id, 1) & 8) != 0)
                    || (fieldId == 4 && (GameCanvas.readShort(21, 2, id, 1) & 2) != 0)
                    || (fieldId == 5 && (GameCanvas.readShort(21, 2, id, 1) & 1) != 0)) {
                return (short) attrRemap[GameCanvas.readShort(21, 2, id, fieldId)];
            }
            return GameCanvas.readShort(21, 2, id, fieldId);
        }
        return -1;
    }

    /**
     * Reads column fontId of the font row named by field 8 in section 3, using row 3 when the
     * field is -1. Column 0 is used as an index into GameCanvas.sprites, and columns 1 to 4 as
     * palettes by paintNode.
     */
    private int getFontIndex(int idx, int fontId) {
        int fontRow;
        if ((fontRow = this.getAttr(idx, 8)) == -1) {
            fontRow = 3;
        }

        return GameCanvas.readByte(21, 3, fontRow, fontId);
    }

    public final int getVisibleCount() {
        return this.visibleCount;
    }
}
