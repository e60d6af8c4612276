/*
 * Shows a scrollable grid of item slots, draws each slot's icon, count and cooldown shade, and
 * turns key presses, touches and context-menu choices into packets sent through SocketClient. Slot
 * data lives in parallel per-slot arrays that setSlotCount allocates, and `grid` maps each row and
 * column to a slot index, with -1 marking padding cells. What a confirm or a menu entry does
 * depends on the owning screen's screenId and on this board's type: onConfirm either opens a
 * MenuActionTable menu or sends at once, and onMenuSelected sends the chosen command. handleKeys
 * works in one of three modes, tried in this order: moving an item, choosing an amount, or normal
 * cursor movement. The static fields are shared by every board, including cellSize and the
 * six-entry mail pack arrays that onConfirm, onMenuSelected and sendMail fill and read.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.IconSprite;
import com.galmelix.markup.Image;
import com.galmelix.markup.ByteQueue;
import com.galmelix.markup.Packet;
import com.galmelix.markup.TextLayout;
import com.galmelix.dispatch.DataIds;
import com.galmelix.net.SocketClient;
import com.galmelix.net.handler.ItemListHandler;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.sprite.ObjectManager;

public final class BoardScreen
extends BaseSprite
{
    /**
     * Slot index saved for a type 143 board on screen 52, just before command 1638407 is sent,
     * when the chosen slot holds no item. Because the field is static, every board shares the one
     * value.
     */
    public static byte pendingSlot;
    /**
     * Horizontal gap between the 50-pixel cells, so the column pitch is 50 + cellSize. The field
     * is static, so an updateCellSize call on any board changes the layout of every board. It is 2
     * on screen 5 (pitch 52) and 4 elsewhere (pitch 54).
     */
    public static short cellSize = 4;
    /**
     * Vertical gap between rows, so the row pitch is 54 pixels. Drawing, touch hit-testing and the
     * tooltip position all use this pitch.
     */
    public static short rowGap = 4;
    // background icons of the slots on board 8
    private static int[] leftSlotIcons = { 1, 4, 8, 7, 6, 3, 5, 2 };
    // background icons of the slots on board 9
    private static int[] rightSlotIcons = { 15, 14, 10, 9, 0, 39, 0, 0 };
    /**
     * Index of the mail pack cell that the next item goes into, on the six-slot board that is
     * child 90 of screen 26. Menu commands 167837698 and 167837699 set it, and the screen 27
     * confirm in onConfirm reads it.
     */
    private static int packSlot = 0;
    /**
     * Where each of the six pack items came from, as a position within its source board. These
     * entries run parallel to the pack cells, so sendMail and command 589844 can look them up by
     * the pack slot index.
     */
    public static short[] packPositions = new short[6];
    /**
     * Source board of each pack item, as an index into ItemListHandler's panel.slots. It is paired
     * entry by entry with packPositions.
     */
    public static byte[] packOwners = new byte[6];
    /**
     * Points shown on button 5 of the mail screen. Each take-back through command 167837699
     * subtracts 10, and nothing here keeps the value from going below zero.
     */
    public static int packPoints = 10;
    /**
     * Absolute grid row of the cursor, not relative to the scroll position. Drawing and touch code
     * subtract scrollRow to get the on-screen row.
     */
    public int selectedRow;
    public int selectedColumn;
    /**
     * Grid of rows by columnCount cells, each holding a slot index or -1 for padding. setSlotCount
     * always builds at least visibleRows rows, so the loops over the visible rows stay inside the
     * grid.
     */
    public int[][] grid;
    private String caption;
    private short phase;
    /**
     * Grid cell where startMoving was called. moveCursor sends the position of the item in that
     * cell as the source of the move.
     */
    private int moveFromRow;
    private int moveFromColumn;
    /**
     * Zero-based index into amountLabels. The amount actually sent is amountIndex + 1.
     */
    private int amountIndex;
    /**
     * Laid-out description of the selected slot, drawn by paintOverlay. A null value means no
     * tooltip is shown.
     */
    private IconSprite tooltip;
    private boolean amountChosen;
    /**
     * Byte that identifies this board in many outgoing packets. In the screen 27 branch of
     * onConfirm it is also used as the index into ItemListHandler's panel.slots.
     */
    public byte owner;
    /**
     * First grid row drawn. The cursor code keeps selectedRow inside scrollRow to scrollRow +
     * visibleRows - 1 by moving this value one row at a time.
     */
    public int scrollRow = 0;
    /**
     * Number of grid rows that hold at least one slot, equal to slotCount divided by columnCount
     * and rounded up. It can be smaller than the grid's length, because the grid is padded out to
     * visibleRows.
     */
    public short rowCount = 0;
    private short slotCount = 0;
    /**
     * Row and column counts given at construction. setSlotCount restores columnCount from
     * initialColumns whenever there are at least that many slots.
     */
    private short initialRows = 0;
    private short initialColumns = 0;
    private int spareValue = 0;
    /**
     * From here to infoTexts, parallel arrays indexed by slot number. An itemIds value of -1 marks
     * an empty slot. setSlotCount reallocates all of these arrays and clearSlot resets them.
     */
    public int[] itemIds = null;
    public int[] iconIds = null;
    public String[] descriptions = null;
    public byte[] underlayIcons = null;
    public byte[] counts = null;
    public byte[] maxAmounts = null;
    public int[] borderColors = null;
    public byte[] tags = null;
    public boolean[] marks = null;
    /**
     * Ticks of cooldown left in each slot. tick counts these down and drawSlots shades the cell in
     * proportion to cooldownTotals.
     */
    public int[] cooldowns = null;
    public boolean[] activeFlags = null;
    /**
     * Source type and index pairs that identify a slot's item to the server on the mall screens 85
     * and 207, in place of positions.
     */
    public byte[] sourceTypes = null;
    public short[] sourceIndexes = null;
    public int[] cooldownTotals = null;
    public String[] names = null;
    public String[] details = null;
    /**
     * Position of each slot's item as the server knows it. Most packets built here send this value
     * rather than the grid slot index.
     */
    public short[] positions = null;
    public String[] infoTexts = null;
    /**
     * When set, paint draws a four-pixel outline around the whole board.
     */
    private boolean highlight = false;
    /**
     * Mode flags checked by handleKeys and paint. moving takes priority over choosingAmount.
     */
    public boolean moving = false;
    public boolean choosingAmount = false;
    /**
     * Holds the "n/max" strings built by openAmountPicker and shown one at a time by paintOverlay.
     */
    private ByteQueue amountLabels = new ByteQueue();
    public int visibleRows;
    public short columnCount;
    /**
     * Draws the scroll bar beside the board and the paging arrows in the amount picker.
     */
    private PageBar renderer;
    
    public BoardScreen(byte index, short x, short y, short rows, short columns, byte boardKind, NoviceScreen screen)
    {
        // setSlotCount must run before updateCellSize because it can lower columnCount, and width
        // is computed from columnCount. With 5 columns but 3 slots the width is 3 * 54 - 4 = 158
        // rather than 266.
        this(index, x, y, rows, columns, boardKind, screen, (byte)0);
        // The private constructor has already set slotCount to rows * columns, so this call
        // allocates the per-slot arrays and the grid at that size.
        setSlotCount(this.slotCount);
        updateCellSize();
    }
    
    /**
     * The trailing byte only tells this signature apart from the public constructor. All of the
     * width, height and slot-count setup happens here.
     */
    private BoardScreen(byte index, short x, short y, short rows, short columns, byte boardKind, NoviceScreen screen, byte unused)
    {
        super(index, x, y, (short)0, (short)0, screen);
        setType(boardKind);
        focusable = true;
        slotCount = ((short)(rows * columns));
        visibleRows = rows;
        columnCount = columns;
        initialRows = rows;
        initialColumns = columns;
        short boardWidth;
        // rowCount is still 0 at this point, so with cellSize 4 this gives a width of 51 for kind
        // 0 and -4 for kind 1. The public constructor then overwrites the width in updateCellSize.
        switch (kind)
        {
        case 0: 
            boardWidth = (short)((50 + cellSize) * rowCount - cellSize + (1 + (50 + cellSize)));
            break;
        case 1: 
            boardWidth = (short)((50 + cellSize) * rowCount - cellSize);
            break;
        default: 
            boardWidth = 0;
        }
        width = boardWidth;
        // With 3 visible rows the height is 3 * 54 - 4 = 158, since the gap after the last row is
        // not counted.
        height = ((short)((50 + rowGap) * visibleRows - rowGap));
        init();
        menu = new ListMenu();
        renderer = new PageBar();
    }
    
    /**
     * Builds a type 1 board at the origin. It follows the same sequence as the public constructor
     * above: set the counts, allocate the slots with setSlotCount, then size the board with
     * updateCellSize.
     */
    public BoardScreen(short rows, short columns, NoviceScreen screen)
    {
        super((byte)0, (short)0, (short)0, (short)0, (short)0, screen);
        setType((byte)1);
        focusable = true;
        slotCount = ((short)(rows * columns));
        visibleRows = rows;
        columnCount = columns;
        initialRows = rows;
        initialColumns = columns;
        menu = new ListMenu();
        renderer = new PageBar();
        setSlotCount(this.slotCount);
        updateCellSize();
    }
    
    /**
     * Picks the shared cell gap for the owning screen, then derives the pixel size from
     * columnCount and visibleRows. For 5 columns this gives a width of 5 * 52 - 2 = 258 on screen
     * 5 and 5 * 54 - 4 = 266 elsewhere.
     */
    private void updateCellSize()
    {
        if ((this.screen != null) && (this.screen.screenId == 5)) {
            cellSize = 2;
        } else {
            cellSize = 4;
        }
        width = ((short)(this.columnCount * (50 + cellSize) - cellSize));
        height = ((short)(this.visibleRows * (50 + rowGap) - rowGap));
    }
    
    /**
     * Runs the confirm action for the selected cell, first by screenId and then by board type.
     * Most branches do nothing on an empty slot. A branch either opens a context menu, whose
     * choice comes back through onMenuSelected, or sends a packet at once and locks input. Screen
     * and type pairs that are not listed fall through and do nothing.
     */
    private void onConfirm()
    {
        switch (this.screen.screenId)
        {
        case 0: 
        {
            // Screen 0 serves boards of type 8 and 9. On a type 9 board, an item whose server
            // position is 5 gets a different menu from every other item.
            int slot = slotAt(selectedRow, selectedColumn);
            if (isEmptySlot(slot)) {
                break;
            }
            switch (getType())
            {
            case 8: 
                menu.show(MenuActionTable.wornEquipLabels, MenuActionTable.wornEquipCodes);
                menu.open();
                break;
            case 9: 
                if (positions[slot] == 5)
                {
                    menu.show(MenuActionTable.takeOffRejuvenateLabels, MenuActionTable.takeOffRejuvenateCodes);
                    menu.open();
                }
                else
                {
                    menu.show(MenuActionTable.wornEquipLabels, MenuActionTable.wornEquipCodes);
                    menu.open();
                }
                break;
            }
            break;
        }
        case 1: 
            if (isEmptySlot(slotAt(selectedRow, selectedColumn))) {
                break;
            }
            switch (getType())
            {
            case 12: 
                menu.show(MenuActionTable.viewOnlyLabels, MenuActionTable.viewOnlyCodes);
                menu.open();
                break;
            case 13: 
                menu.show(MenuActionTable.takeDownLabels, MenuActionTable.takeDownCodes);
                menu.open();
                break;
            }
            break;
        case 5: 
            if (isEmptySlot(slotAt(selectedRow, selectedColumn))) {
                break;
            }
            switch (getType())
            {
            case 16: 
                menu.show(MenuActionTable.takeOutLabels, MenuActionTable.takeOutCodes);
                menu.open();
                break;
            }
            break;
        case 9: 
            if (isEmptySlot(slotAt(selectedRow, selectedColumn))) {
                break;
            }
            switch (getType())
            {
            case 17: 
                menu.show(MenuActionTable.buyLabels, MenuActionTable.buyCodes);
                menu.open();
                break;
            }
            break;
        case 13: 
            menu.show(MenuActionTable.acceptMissionLabels, MenuActionTable.acceptMissionCodes);
            menu.open();
            break;
        case 14: 
            showListMenu();
            break;
        case 16: 
        case 24: 
            switch (getType())
            {
            case 93: 
                // Type 93 boards send a command with no payload and lock input, and the selected
                // cell plays no part in what is sent.
                SocketClient.getInstance().sendCommand(1048578);
                GameView.lockInput();
                break;
            }
            break;
        case 17: 
            // sendSlotCommand checks itemIds itself, so an empty slot sends nothing.
            sendSlotCommand(1048579);
            break;
        case 26: 
        {
            int slot = slotAt(selectedRow, selectedColumn);
            switch (getType())
            {
            case 90: 
                // The mail pack board picks its menu by whether the pack cell is empty or already
                // has an item placed in it.
                if (-1 == itemIds[slot])
                {
                    menu.show(MenuActionTable.mailGoodsLabels, MenuActionTable.mailGoodsCodes);
                    menu.open();
                }
                else
                {
                    menu.show(MenuActionTable.mailGoodsPlacedLabels, MenuActionTable.mailGoodsPlacedCodes);
                    menu.open();
                }
                break;
            }
            break;
        }
        case 27: 
        {
            int slot = slotAt(selectedRow, selectedColumn);
            if (isEmptySlot(slot)) {
                break;
            }
            // Moves the item into the pack board at packSlot, which was set by the menu entry that
            // loaded this screen. packOwners and packPositions record where the item came from, so
            // returning it and sendMail can name its origin. The origin slot is emptied
            // locally only; nothing is sent here.
            short position = positions[slot];
            byte sourceOwner = this.owner;
            int itemId = itemIds[slot];
            int iconId = iconIds[slot];
            ItemListHandler.getInstance().panel.slots[sourceOwner].itemIds[slot] = -1;
            // Screen 26 is the mail compose screen that owns pack board 90. popScreen then closes
            // this picker screen.
            BoardScreen pack = (BoardScreen)GameContext.getInstance().getScreen(26).findChildById(90);
            pack.iconIds[packSlot] = iconId;
            pack.itemIds[packSlot] = itemId;
            pack.positions[packSlot] = ((short)packSlot);
            packOwners[packSlot] = sourceOwner;
            packPositions[packSlot] = position;
            GameContext.getInstance().popScreen();
            break;
        }
        case 31: 
        {
            int slot = slotAt(selectedRow, selectedColumn);
            if (itemIds[slot] == -1)
            {
                menu.show(MenuActionTable.mailReceiveLabels, MenuActionTable.mailReceiveCodes);
                menu.open();
            }
            else
            {
                menu.show(MenuActionTable.mailReceiveGoodsLabels, MenuActionTable.mailReceiveGoodsCodes);
                menu.open();
            }
            break;
        }
        case 32: 
            menu.show(MenuActionTable.missionLookLabels, MenuActionTable.missionLookCodes);
            menu.open();
            break;
        case 33: 
        {
            int slot = slotAt(selectedRow, selectedColumn);
            if (isEmptySlot(slot)) {
                break;
            }
            short position = positions[slot];
            // Builds a chat tag of the form "[k:pp]". k is 4 for type 8, 5 for type 9 and 0 for
            // any other type, and pp is the position padded to two digits. For example, type 9 at
            // position 7 gives "[5:07]".
            String tag = "[" + (getType() == 8 ? 4 : getType() == 9 ? 5 : 0) + ":"
                    + (position < 10 ? "0" + position : "" + position) + "]";
            String message = ChatInput.text + tag;
            // The limit counts the tag too: a six-character tag fits only if the existing text has
            // 24 characters or fewer. When the result would be too long, a message box is shown
            // and ChatInput.text is left unchanged.
            if (message.length() > 30)
            {
                MessageBox.show("聊天字数不能超过30个字!", "确定", "", 0, 0);
                break;
            }
            ChatInput.text = message;
            // The chat input is reopened with the extended text, either as the HUD chat dialog or
            // as the stand-alone chat form. This board's screen is then popped.
            if (HudController.inputActive) {
                HudController.openChatDialog(HudController.chatTargetName, HudController.chatTargetId);
            } else {
                ChatInput.show(ChatInput.formTitle, null, ChatInput.text);
            }
            GameContext.getInstance().popScreen();
            break;
        }
        case 39: 
        {
            int slot = slotAt(selectedRow, selectedColumn);
            if (isEmptySlot(slot)) {
                break;
            }
            // Sends the board type as an int and the grid slot index as a short. Key 0 on screen
            // 39 in handleKeys sends the same packet.
            Packet packet = new Packet((byte)0);
            packet.write((int)getType());
            packet.writeShort(slot);
            SocketClient.getInstance().sendCommand(393240, packet);
            GameView.lockInput();
            break;
        }
        case 46: 
        {
            // Copies the selected item into the single-slot board 128 and its description into
            // button 129 on screen 46. The owner and slot are recorded in DataIds for later use.
            // Nothing is sent here.
            int slot = slotAt(selectedRow, selectedColumn);
            ((ActionButton)GameContext.getInstance().getScreen(46).findChildById(129)).setText(descriptions[slot]);
            BoardScreen board = (BoardScreen)GameContext.getInstance().getScreen(46).findChildById(128);
            board.itemIds[0] = itemIds[slot];
            board.iconIds[0] = iconIds[slot];
            board.counts[0] = counts[slot];
            DataIds.selectedOwner = this.owner;
            DataIds.selectedSlot = ((byte)slot);
            break;
        }
        case 52: 
            switch (getType())
            {
            case 93: 
                SocketClient.getInstance().sendCommand(1638403);
                GameView.lockInput();
                break;
            case 143: 
            {
                // On type 143 boards, an occupied slot first asks for confirmation: the slot
                // packet is attached to the message box with callback code 167837731. A free slot
                // sends 1638407 at once, after saving its index in pendingSlot.
                int slot = slotAt(selectedRow, selectedColumn);
                if (itemIds[slot] != -1)
                {
                    Packet packet = new Packet((byte)0);
                    packet.write(slot);
                    MessageBox.show("已有宝石,确定要更换吗?", "更换", "取消", 167837731, 0);
                    MessageBox.current().setCallback(packet);
                }
                else
                {
                    pendingSlot = (byte)slotAt(selectedRow, selectedColumn);
                    SocketClient.getInstance().sendCommand(1638407);
                    GameView.lockInput();
                }
                break;
            }
            }
            break;
        case 53: 
            switch (getType())
            {
            case 147: 
                SocketClient.getInstance().sendCommand(1638408);
                GameView.lockInput();
                break;
            }
            break;
        case 55: 
            sendSlotCommand(1638404);
            break;
        case 85: 
        {
            int slot = slotAt(selectedRow, selectedColumn);
            if (isEmptySlot(slot)) {
                break;
            }
            if (activeFlags[slot]) {
                menu.show(MenuActionTable.mallEquipLabels, MenuActionTable.mallEquipCodes);
            } else {
                menu.show(MenuActionTable.mallItemLabels, MenuActionTable.mallItemCodes);
            }
            menu.open();
            break;
        }
        case 92: 
            showListMenu();
            break;
        case 104: 
        {
            // Sends the board type. It also replaces LayoutLoader.dataReader with a new packet
            // holding the type and the slot, which the screen 105 branch later reads back. Screen
            // 105 therefore depends on this branch having run first.
            Packet packet = new Packet((byte)0);
            packet.write(getType());
            (LayoutLoader.dataReader = new Packet((byte)0)).write(getType());
            LayoutLoader.dataReader.write((short)slotAt(selectedRow, selectedColumn));
            SocketClient.getInstance().sendCommand(2031618, packet);
            break;
        }
        case 105: 
        {
            int slot = slotAt(selectedRow, selectedColumn);
            if (isEmptySlot(slot)) {
                break;
            }
            // Rewinds the packet saved on screen 104 and reads back the target type and slot.
            // These are sent together with this board's item id and type, and then this screen is
            // popped.
            LayoutLoader.dataReader.reset();
            short targetType = LayoutLoader.dataReader.readShort();
            short targetSlot = LayoutLoader.dataReader.readShort();
            Packet packet = new Packet((byte)0);
            packet.write(targetType);
            packet.write(targetSlot);
            packet.writeInt(itemIds[slot]);
            packet.write(getType());
            SocketClient.getInstance().sendCommand(2031619, packet);
            GameContext.getInstance().popScreen();
            GameView.lockInput();
            break;
        }
        case 207: 
        {
            int slot = slotAt(selectedRow, selectedColumn);
            if (isEmptySlot(slot)) {
                break;
            }
            if (activeFlags[slot]) {
                menu.show(MenuActionTable.mallSpecialLabels, MenuActionTable.mallSpecialCodes);
            } else {
                menu.show(MenuActionTable.mallPetLabels, MenuActionTable.mallPetCodes);
            }
            menu.open();
            break;
        }
        case 210: 
            if (isEmptySlot(slotAt(selectedRow, selectedColumn))) {
                break;
            }
            menu.show(MenuActionTable.equipBarLabels, MenuActionTable.equipBarCodes);
            menu.open();
            break;
        case 224: 
            switch (getType())
            {
            case 93: 
                SocketClient.getInstance().sendCommand(1638424);
                GameView.lockInput();
                break;
            case 143: 
            {
                // On screen 224, a type 143 board sends the item id and slot only when the slot
                // holds an item.
                int slot = slotAt(selectedRow, selectedColumn);
                if (itemIds[slot] != -1)
                {
                    Packet packet = new Packet((byte)0);
                    packet.writeInt(itemIds[slot]);
                    packet.write(slot);
                    SocketClient.getInstance().sendCommand(1638422, packet);
                    GameView.lockInput();
                }
                break;
            }
            }
            break;
        case 226: 
            sendSlotCommand(1638421);
            break;
        }
    }
    
    /**
     * Shared by screens 14 and 92, which open the same mission submit menu whatever cell is
     * selected.
     */
    private void showListMenu()
    {
        this.menu.show(MenuActionTable.missionLookSubmitLabels, MenuActionTable.missionLookSubmitCodes);
        this.menu.open();
    }
    
    /**
     * Turns the chosen menu command into an action. Most entries fill a packet from the selected
     * slot, attach it with setSelectedCallback, send it with sendSelected and close the menu.
     * Other entries send through SocketClient directly and lock input. The final packet.clear runs
     * for every entry except the early return on an empty slot.
     */
    private void onMenuSelected()
    {
        int slot = slotAt(selectedRow, selectedColumn);
        Packet packet = new Packet((byte)0);
        int commandId = menu.getSelectedCommand();
        switch (commandId)
        {
        // Command -1 only closes the menu.
        case -1: 
            menu.pop();
            break;
        case 393225: 
        {
            // Type 8 and any unlisted type send true; type 9 sends false.
            boolean leftBoard;
            switch (getType())
            {
            case 8: 
                leftBoard = true;
                break;
            case 9: 
                leftBoard = false;
                break;
            default: 
                leftBoard = true;
            }
            packet.write(leftBoard);
            packet.write(positions[slot]);
            packet.writeInt(itemIds[slot]);
            packet.write(counts[slot]);
            menu.setSelectedCallback(packet);
            menu.sendSelected();
            menu.pop();
            break;
        }
        case 393229: 
            packet.write((int)getType());
            packet.write(owner);
            packet.write(positions[slot]);
            menu.setSelectedCallback(packet);
            menu.sendSelected();
            menu.pop();
            break;
        case 393244: 
        case 1048593: 
        case 1048595: 
            packet.write((int)getType());
            packet.write(owner);
            packet.write(positions[slot]);
            packet.writeInt(itemIds[slot]);
            menu.setSelectedCallback(packet);
            menu.sendSelected();
            menu.pop();
            break;
        // Reads the recipient, title, text, money and pack contents from the screen's fields
        // rather than from this board's slots.
        case 589830: 
            sendMail(screen);
            menu.pop();
            break;
        case 589837: 
            packet.writeInt(getSelectedMailId());
            packet.writeShort(slot);
            menu.setSelectedCallback(packet);
            menu.sendSelected();
            menu.pop();
            break;
        case 589838: 
        case 589845: 
            packet.writeInt(getSelectedMailId());
            menu.setSelectedCallback(packet);
            menu.sendSelected();
            menu.pop();
            break;
        // The pack board's slot index is also the index into the static pack arrays, so the item's
        // origin can be read straight from packOwners and packPositions.
        case 589844: 
            packet.write(packOwners[slot]);
            packet.write(packPositions[slot]);
            menu.setSelectedCallback(packet);
            menu.sendSelected();
            menu.pop();
            break;
        case 655380: 
            packet.writeInt(itemIds[slot]);
            packet.write(positions[slot]);
            packet.write(counts[slot]);
            menu.setSelectedCallback(packet);
            menu.sendSelected();
            menu.pop();
            break;
        case 655400: 
            packet.write((int)getType());
            packet.write(owner);
            packet.write(positions[slot]);
            menu.setSelectedCallback(packet);
            menu.sendSelected();
            menu.pop();
            break;
        // Opens the amount picker limited to the slot's maximum. A maximum of 1 or less sends at
        // once with amount 1.
        case 786434: 
        {
            int selectedSlot = slotAt(selectedRow, selectedColumn);
            openAmountPicker(maxAmounts[selectedSlot]);
            menu.pop();
            break;
        }
        case 786437: 
            packet.writeInt(ObjectManager.getCurrentTarget().entityId);
            packet.write((int)getType());
            packet.write(owner);
            packet.write(positions[slot]);
            menu.setSelectedCallback(packet);
            menu.sendSelected();
            menu.pop();
            break;
        case 851970: 
            packet.writeInt(itemIds[slot]);
            packet.write(positions[slot]);
            packet.write(counts[slot]);
            menu.setSelectedCallback(packet);
            menu.sendSelected();
            menu.pop();
            break;
        case 851973: 
            packet.write((int)getType());
            packet.write(owner);
            packet.write(positions[slot]);
            menu.setSelectedCallback(packet);
            menu.sendSelected();
            menu.pop();
            break;
        case 983041: 
            menu.sendSelected();
            menu.pop();
            break;
        case 983042: 
            menu.sendSelected();
            menu.pop();
            break;
        case 983043: 
            menu.sendSelected();
            menu.pop();
            break;
        case 983050: 
            menu.sendSelected();
            menu.pop();
            break;
        case 983052: 
            packet.write(positions[slot]);
            menu.setSelectedCallback(packet);
            menu.sendSelected();
            menu.pop();
            break;
        // Only an occupied slot sends its item id. An empty slot returns without closing the menu
        // and without clearing the packet.
        case 1048596: 
        case 1048598: 
            if (!isEmptySlot(slot))
            {
                packet = new Packet((byte)0);
                packet.writeInt(itemIds[slot]);
                SocketClient.getInstance().sendCommand(commandId, packet);
                GameView.lockInput();
                menu.pop();
                break;
            }
            return;
        case 1441801: 
            SocketClient.getInstance().sendCommand(commandId);
            GameView.lockInput();
            menu.pop();
            break;
        // These entries act on the item selected in list 194 of the current screen and on that
        // list's page, not on this board's cell.
        case 1441804: 
        case 1441805: 
        {
            ItemList itemList = (ItemList)GameContext.getInstance().getCurrentScreen().findChildById(194);
            int itemId = itemList.getSelectedItem().id;
            packet = new Packet((byte)0);
            packet.writeInt(itemId);
            packet.write(itemList.currentPage);
            SocketClient.getInstance().sendCommand(commandId, packet);
            GameView.lockInput();
            menu.pop();
            break;
        }
        case 1900546: 
        {
            int selectedSlot = slotAt(selectedRow, selectedColumn);
            openAmountPicker(maxAmounts[selectedSlot]);
            menu.pop();
            break;
        }
        case 1900547: 
            SocketClient.getInstance().sendCommand(commandId);
            GameView.lockInput();
            menu.pop();
            break;
        case 1900548: 
            menu.pop();
            break;
        // Commands 1900549, 1900564 and 1900565 all send the slot's source type and index, then
        // lock input.
        case 1900549: 
        {
            int selectedSlot = slotAt(selectedRow, selectedColumn);
            byte sourceType = sourceTypes[selectedSlot];
            short sourceIndex = sourceIndexes[selectedSlot];
            Packet request = new Packet((byte)0);
            request.write(sourceType);
            request.write(sourceIndex);
            SocketClient.getInstance().sendCommand(1900549, request);
            GameView.lockInput();
            menu.pop();
            break;
        }
        case 1900550: 
            SocketClient.getInstance().sendCommand(commandId);
            GameView.lockInput();
            menu.pop();
            break;
        case 1900551: 
            packet.write(GameView.clientId);
            SocketClient.getInstance().sendCommand(1900551, packet);
            GameView.lockInput();
            menu.pop();
            break;
        case 1900564: 
        {
            int selectedSlot = slotAt(selectedRow, selectedColumn);
            byte sourceType = sourceTypes[selectedSlot];
            short sourceIndex = sourceIndexes[selectedSlot];
            Packet request = new Packet((byte)0);
            request.write(sourceType);
            request.write(sourceIndex);
            SocketClient.getInstance().sendCommand(1900564, request);
            GameView.lockInput();
            menu.pop();
            break;
        }
        case 1900565: 
        {
            int selectedSlot = slotAt(selectedRow, selectedColumn);
            byte sourceType = sourceTypes[selectedSlot];
            short sourceIndex = sourceIndexes[selectedSlot];
            Packet request = new Packet((byte)0);
            request.write(sourceType);
            request.write(sourceIndex);
            SocketClient.getInstance().sendCommand(1900565, request);
            GameView.lockInput();
            menu.pop();
            break;
        }
        // Besides sending, this entry calls setInputDisabled(true), which is a separate call from
        // lockInput.
        case 1966089: 
            menu.sendSelected();
            menu.pop();
            GameView.setInputDisabled(true);
            break;
        // Remembers which pack cell was chosen and loads the minipack layout as screen 27. The
        // confirm on that screen, in onConfirm, then fills this pack cell.
        case 167837698: 
            BoardScreen.packSlot = slot;
            LayoutLoader.getInstance().loadLayout("ui/dat/minipack.ui", 27, true, "ui/dat/minipack.dat");
            menu.pop();
            break;
        // Takes an item back out of a pack cell. The item id and icon are written back to their
        // source board at the saved position, 10 points are taken off packPoints, the button 5
        // label is rebuilt, and the pack cell is emptied. For example, the first take-back drops
        // the points from 10 to 0.
        case 167837699: 
            BoardScreen.packSlot = slot;
            if (itemIds[slot] != -1)
            {
                BackpackGrid panel = ItemListHandler.getInstance().panel;
                byte sourceOwner = packOwners[packSlot];
                BoardScreen sourceBoard = panel.slots[sourceOwner];
                short position = packPositions[packSlot];
                sourceBoard.itemIds[position] = itemIds[slot];
                sourceBoard.iconIds[position] = iconIds[slot];
                ActionButton button = (ActionButton)screen.findChildById(5);
                packPoints -= 10;
                button.setText("0</&<16><16>103></#ffff00>" + packPoints + "</&<16><16>102></#ffff00>");
                itemIds[slot] = -1;
            }
            menu.pop();
            break;
        case 167837753: 
            closeMenu();
            break;
        }
        packet.clear();
    }
    
    private void closeMenu()
    {
        menu.pop();
    }
    
    /**
     * Sends the amount picked in the picker as amountIndex + 1; for example, index 2 sends 3.
     * Screen 9 identifies the item by its position, while screens 85 and 207 send its source type
     * and index. On any other screen nothing is sent and choosingAmount stays set.
     */
    private void sendMenuCommand()
    {
        int slot = slotAt(selectedRow, selectedColumn);
        Packet packet = new Packet((byte)0);
        switch (this.screen.screenId)
        {
        case 9: 
            packet.write(positions[slot]);
            packet.write(amountIndex + 1);
            SocketClient.getInstance().sendCommand(786434, packet);
            GameView.lockInput();
            endChoosing();
            break;
        case 85: 
        case 207: 
            byte sourceType = sourceTypes[slot];
            short sourceIndex = sourceIndexes[slot];
            packet.write(sourceType);
            packet.write(sourceIndex);
            packet.write(amountIndex + 1);
            SocketClient.getInstance().sendCommand(1900546, packet);
            GameView.lockInput();
            endChoosing();
            break;
        }
    }
    
    /**
     * Shows text about the selected slot in a widget that depends on the screen. Screen 9 uses
     * button 165 with infoTexts, screen 52 button 145 with names, screen 85 panel 176 with
     * details, and screens 225 and 227 panel 224 with names. An empty slot gets blank text.
     */
    private void updateInfoText()
    {
        switch (this.screen.screenId)
        {
        case 9: 
        {
            int slot = slotAt(selectedRow, selectedColumn);
            ActionButton button = (ActionButton)GameContext.getInstance().getCurrentScreen().findChildById(165);
            if (isEmptySlot(slot)) {
                button.setText(" ");
            } else {
                button.setText(this.infoTexts[slot]);
            }
            break;
        }
        case 52: 
        {
            int slot = slotAt(selectedRow, selectedColumn);
            ActionButton button = (ActionButton)GameContext.getInstance().getScreen(52).findChildById(145);
            if (itemIds[slot] != -1) {
                button.setText(names[slot]);
            } else {
                button.setText("");
            }
            break;
        }
        case 85: 
        {
            int slot = slotAt(selectedRow, selectedColumn);
            GuildPanel panel = (GuildPanel)GameContext.getInstance().getScreen(85).findChildById(176);
            if (isEmptySlot(slot)) {
                panel.setText(" ");
            } else {
                panel.setText(details[slot]);
            }
            break;
        }
        case 225: 
        case 227: 
        {
            int slot = slotAt(selectedRow, selectedColumn);
            GuildPanel panel = (GuildPanel)this.screen.findChildById(224);
            if (isEmptySlot(slot)) {
                panel.setText(" ");
            } else {
                panel.setText(names[slot]);
            }
            break;
        }
        }
    }
    
    /**
     * Maps touches on the two 100 by 40 step buttons to keys 11 and 13, the keys that move the
     * cursor up and down a row. The buttons sit 20 pixels right of the scroll bar, at its top and
     * 70 pixels lower, where paint draws them for type 174 boards.
     */
    private void handleScrollButtons()
    {
        int barX = this.posX + this.width + 2;
        int barY = this.posY;
        if (GameView.consumeTouchIn(barX + 20, barY, 100, 40)) {
            GameView.pressKey(11);
        } else if (GameView.consumeTouchIn(barX + 20, barY + 70, 100, 40)) {
            GameView.pressKey(13);
        }
    }
    
    /**
     * Hit-tests each visible cell with a rectangle one pitch wide and one pitch tall. With posX 0
     * and cellSize 4, a touch at x 120 falls in column 2 (x 108 to 161). A touch on a padding cell
     * is consumed and ignored. A touch on the cell that is already selected presses key 14, which
     * handleKeys treats as confirm.
     */
    private void handleSlotTouch()
    {
        int endRow = this.scrollRow + this.visibleRows;
        for (int row = this.scrollRow; row < endRow; row++) {
            for (int column = 0; column < this.columnCount; column++) {
                if (GameView.consumeTouchIn(this.posX + column * (50 + cellSize), this.posY + (row - this.scrollRow) * (50 + rowGap), 50 + cellSize, 50 + rowGap))
                {
                    if (slotAt(row, column) != -1)
                    {
                        if ((selectedRow == row) && (selectedColumn == column))
                        {
                            GameView.pressKey(14);
                            return;
                        }
                        selectedRow = row;
                        selectedColumn = column;
                        loadTooltip();
                        updateInfoText();
                    }
                    return;
                }
            }
        }
    }
    
    /**
     * Builds an int[rows][columns] numbered row by row from 0. Cells at or past the slot count
     * hold -1 and mark padding. With 3 rows, 4 columns and 10 count the last row is 8, 9, -1, -1,
     * so padding only follows the last slot.
     */
    private void buildGrid(int rows, int columns, int count)
    {
        this.grid = new int[rows][columns];
        int slot = 0;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++)
            {
                if (slot >= count) {
                    this.grid[row][column] = -1;
                } else {
                    this.grid[row][column] = slot;
                }
                slot++;
            }
        }
    }
    
    /**
     * Writes the recipient, title and text, then an owner byte, position and item id for each of
     * the six pack cells, then the two money parts. An empty money part is sent as "0". The loop
     * reads six slots from pack board 90.
     */
    public static void sendMail(NoviceScreen screen)
    {
        Packet packet = new Packet((byte)0);
        TaskHelper recipientField = (TaskHelper)screen.findChildById(87);
        TaskHelper titleField = (TaskHelper)screen.findChildById(88);
        GuildPanel textPanel = (GuildPanel)screen.findChildById(89);
        String recipient = recipientField.getText();
        String title = titleField.getText();
        String text = textPanel.getText();
        packet.write(recipient);
        packet.write(title);
        packet.write(text);
        BoardScreen pack = (BoardScreen)screen.findChildById(90);
        for (int slot = 0; slot < 6; slot++)
        {
            packet.write(packOwners[slot]);
            packet.write(packPositions[slot]);
            packet.writeInt(pack.itemIds[slot]);
        }
        TaskHelper moneyField = (TaskHelper)screen.findChildById(91);
        packet.write(moneyField.integerPart == null ? "0" : moneyField.integerPart);
        packet.write(moneyField.fractionPart == null ? "0" : moneyField.fractionPart);
        SocketClient.getInstance().sendCommand(589830, packet);
        GameView.lockInput();
    }
    
    /**
     * Returns false only for the three listed values and true for every other input.
     */
    public static boolean isBlockedAction(int color)
    {
        boolean blocked = true;
        switch (color)
        {
        case 7010048: 
        case 9868693: 
        case 15856113: 
            blocked = false;
        }
        return blocked;
    }
    
    /**
     * Draws each visible non-padding cell: the grid background, then a fixed background icon and
     * shade for types 8 and 9, and for an occupied slot its underlay, icon, border, count and
     * cooldown shade. On types 8 and 9 the slot number indexes the eight-entry icon tables.
     */
    private void drawSlots(CanvasPainter painter)
    {
        int endRow = this.scrollRow + this.visibleRows;
        for (int row = this.scrollRow; row < endRow; row++) {
            for (int column = 0; column < this.columnCount; column++)
            {
                int slot = this.grid[row][column];
                if (slot != -1)
                {
                    int x = this.posX + column * (50 + cellSize);
                    int y = this.posY + (row - this.scrollRow) * (50 + rowGap);
                    DialogHelper.resetClip(painter);
                    painter.drawAligned(ImageAssets.grid, x, y, 0);
                    int centerX = x + 25;
                    int centerY = y + 25;
                    int iconId;
                    switch (getType())
                    {
                    case 8: 
                        iconId = leftSlotIcons[slot];
                        painter.drawAligned(ImageAssets.itemIcons[iconId], centerX, centerY, 3);
                        ItemPanel.drawShade(painter, centerX - 25, centerY - 25, 50, 50);
                        break;
                    case 9: 
                        iconId = rightSlotIcons[slot];
                        painter.drawAligned(ImageAssets.itemIcons[iconId], centerX, centerY, 3);
                        ItemPanel.drawShade(painter, centerX - 25, centerY - 25, 50, 50);
                        break;
                    }
                    // Underlay values of -1 and 0 draw nothing. The count is drawn only when above
                    // 1, in a 12-point font that is then set back to 20. Cooldown shading is
                    // proportional: 30 ticks left of 60 shades 25 of the 50 pixels.
                    if (!isEmptySlot(slot))
                    {
                        byte underlayIcon = underlayIcons[slot];
                        if ((underlayIcon != -1) && (underlayIcon != 0)) {
                            painter.drawAligned(ImageAssets.itemIcons[underlayIcon], centerX, centerY, 3);
                        }
                        iconId = iconIds[slot];
                        painter.drawAligned(ImageAssets.itemIcons[iconId], centerX, centerY, 3);
                        painter.setColor(borderColors[slot]);
                        painter.strokeRect(centerX - 26, centerY - 26, 51, 51);
                        byte count = counts[slot];
                        if (count > 1)
                        {
                            GameView.textStyle.setFontSize(12);
                            painter.setColor(16777215);
                            painter.drawText(String.valueOf(count), centerX + 24 - 10, centerY + 15 - 3, 0);
                            GameView.textStyle.setFontSize(20);
                        }
                        int cooldown = cooldowns[slot];
                        if (cooldown > 0) {
                            ItemPanel.drawShade(painter, centerX - 25, centerY - 25, 50, cooldown * 50 / cooldownTotals[slot]);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Sends a leading value of 2, the two shortcut codes and the pending slot from
     * ShortcutItemWidget, then locks input.
     */
    public static void sendShortcut()
    {
        Packet packet = new Packet((byte)0);
        packet.write(2);
        packet.write(ShortcutItemWidget.codes[0]);
        packet.write(ShortcutItemWidget.codes[1]);
        packet.writeInt(ShortcutItemWidget.pendingSlot);
        SocketClient.getInstance().sendCommand(1376257, packet);
        GameView.lockInput();
    }
    
    /**
     * Only type 93 boards send, and only when the selected slot holds an item. No payload is sent.
     */
    private void sendIfFilled(int commandId)
    {
        switch (getType())
        {
        case 93: 
            if (!isEmptySlot(slotAt(selectedRow, selectedColumn)))
            {
                SocketClient.getInstance().sendCommand(commandId);
                GameView.lockInput();
            }
            break;
        }
    }
    
    /**
     * Sends the board type and owner as ints, then the slot's position and item id. An empty slot
     * sends nothing.
     */
    private void sendSlotCommand(int commandId)
    {
        int slot = slotAt(selectedRow, selectedColumn);
        if (itemIds[slot] != -1)
        {
            Packet packet = new Packet((byte)0);
            packet.write((int)getType());
            packet.write((int)owner);
            packet.write(positions[slot]);
            packet.writeInt(itemIds[slot]);
            SocketClient.getInstance().sendCommand(commandId, packet);
            GameView.lockInput();
        }
    }
    
    /**
     * Builds labels from "1/max" up to "max/max"; a maximum of 3 gives "1/3", "2/3" and "3/3". A
     * maximum of 1 or below sends straight away with amount 1, which also covers the -1 left in a
     * cleared slot.
     */
    private void openAmountPicker(int maxAmount)
    {
        this.choosingAmount = true;
        this.amountIndex = 0;
        this.amountLabels.clear();
        for (int amount = 1; amount <= maxAmount; amount++) {
            this.amountLabels.add(amount + "/" + maxAmount);
        }
        this.amountChosen = false;
        if (maxAmount <= 1) {
            sendMenuCommand();
        }
        PageTextWidget bottomBar = GameContext.getInstance().getCurrentScreen().getBottomBar();
        if (bottomBar != null) {
            bottomBar.setLeftLabel("确定");
        }
    }
    
    /**
     * Returns the id of the mail selected in list 7 on screen 28, the mailbox.
     */
    public static int getSelectedMailId()
    {
        return ((ItemList)GameContext.getInstance().getScreen(28).findChildById(7)).getSelectedItem().id;
    }
    
    /**
     * Puts back the bottom bar's normal left label for screens 9, 85 and 207. Any other screen
     * leaves the label as it is.
     */
    public final void endChoosing()
    {
        this.choosingAmount = false;
        PageTextWidget bottomBar = GameContext.getInstance().getCurrentScreen().getBottomBar();
        if (bottomBar != null) {
            switch (this.screen.screenId)
            {
            case 9: 
                bottomBar.setLeftLabel("操作");
                break;
            case 85: 
            case 207: 
                bottomBar.setLeftLabel("菜单");
                break;
            default: 
                return;
            }
        }
    }
    
    /**
     * Cursor handling while an item is being moved. Stepping follows the same rules as handleKeys, but
     * at an edge the cursor just stops, and no tooltip is loaded.
     */
    public final void moveCursor()
    {
        if (consumeKey(11))
        {
            int row = selectedRow - 1;
            if (row < 0) {
                return;
            }
            selectedRow = row;
            // Scrolling follows the cursor so the selected row stays within the visibleRows shown
            // rows. With 3 visible rows and scrollRow 0, stepping down to row 3 makes scrollRow 1.
            if (selectedRow < this.scrollRow) {
                this.scrollRow -= 1;
            }
        }
        else if (consumeKey(13))
        {
            int row = selectedRow + 1;
            if (row >= this.rowCount) {
                return;
            }
            if (this.grid[row][selectedColumn] == -1) {
                return;
            }
            selectedRow = row;
            if (selectedRow >= this.scrollRow + this.visibleRows) {
                this.scrollRow += 1;
            }
        }
        else if (consumeKey(10))
        {
            int column = selectedColumn - 1;
            if (column < 0) {
                return;
            }
            selectedColumn = column;
        }
        else if (consumeKey(12))
        {
            int column = selectedColumn + 1;
            if (column >= this.columnCount) {
                return;
            }
            if (this.grid[selectedRow][column] == -1) {
                return;
            }
            selectedColumn = column;
        }
        // Confirm is checked in the same call as the direction keys. It sends the owner, the
        // position of the item in the source cell and the target grid slot as a short. moving is
        // cleared as soon as the packet is sent, and key 18 cancels the move without sending.
        if ((consumeKey(14)) || (consumeKey(17)))
        {
            Packet packet = new Packet((byte)0);
            int fromSlot = slotAt(this.moveFromRow, this.moveFromColumn);
            int toSlot = slotAt(selectedRow, selectedColumn);
            short position = positions[fromSlot];
            packet.write(owner);
            packet.write(position);
            packet.writeShort(toSlot);
            SocketClient.getInstance().sendCommand(393220, packet);
            packet.clear();
            moving = false;
        }
        else if (consumeKey(18))
        {
            this.moving = false;
        }
    }
    
    /**
     * Resets every slot through clearSlot, so each slot reads as empty afterwards.
     */
    public final void clearAllSlots()
    {
        for (int slot = 0; slot < slotCount; slot++) {
            clearSlot((short)slot);
        }
    }
    
    /**
     * Gives the board focus and puts the cursor on the top-left cell. scrollRow is not reset here.
     */
    public final void beginSelection()
    {
        focused = true;
        selectedRow = 0;
        selectedColumn = 0;
    }
    
    public final void endSelection()
    {
        focused = false;
    }
    
    public final String getCaption()
    {
        return caption;
    }
    
    public final byte getOwner()
    {
        return owner;
    }
    
    public final void resetColumn()
    {
        selectedColumn = 0;
    }
    
    /**
     * Returns the slot index at a grid cell, or -1 for padding. There is no bounds check: the row
     * must be below the grid length and the column below columnCount. Pass the result through
     * isEmptySlot before indexing the per-slot arrays with it.
     */
    public final int slotAt(int row, int column)
    {
        return grid[row][column];
    }
    
    /**
     * Moves the cursor and runs actions in the mode currently active: moving first, then choosing
     * an amount, then normal. Keys 11 and 13 step a row up and down, keys 10 and 12 step a column
     * left and right, and keys 14 and 17 confirm.
     */
    @Override
    public final void handleKeys()
    {
        if (moving)
        {
            moveCursor();
        }
        else if (choosingAmount)
        {
            // In the amount picker the index wraps around at both ends. With 3 labels, stepping
            // left from 0 goes to 2, and stepping right from 2 goes to 0.
            if (consumeKey(10))
            {
                this.amountIndex -= 1;
                if (this.amountIndex < 0) {
                    this.amountIndex = (this.amountLabels.size() - 1);
                }
            }
            else if (consumeKey(12))
            {
                this.amountIndex += 1;
                if (this.amountIndex > this.amountLabels.size() - 1) {
                    this.amountIndex = 0;
                }
            }
            if ((consumeKey(14)) || (consumeKey(17))) {
                sendMenuCommand();
            }
        }
        else
        {
            // Stepping past the grid edge, or onto a padding cell, hands control back through
            // moveFocus instead of moving. Every real move reloads the tooltip and the info text.
            if (consumeKey(11))
            {
                int row = selectedRow - 1;
                if (row < 0)
                {
                    moveFocus(this.screen);
                    return;
                }
                selectedRow = row;
                if (selectedRow < this.scrollRow) {
                    this.scrollRow -= 1;
                }
                loadTooltip();
                updateInfoText();
            }
            else if (consumeKey(13))
            {
                int row = selectedRow + 1;
                if (row >= this.rowCount)
                {
                    moveFocus(this.screen);
                    return;
                }
                if (this.grid[row][selectedColumn] == -1)
                {
                    moveFocus(this.screen);
                    return;
                }
                selectedRow = row;
                if (selectedRow >= this.scrollRow + this.visibleRows) {
                    this.scrollRow += 1;
                }
                loadTooltip();
                updateInfoText();
            }
            else if (consumeKey(10))
            {
                int column = selectedColumn - 1;
                if (column < 0)
                {
                    moveFocus(this.screen);
                    return;
                }
                selectedColumn = column;
                loadTooltip();
                updateInfoText();
            }
            else if (consumeKey(12))
            {
                int column = selectedColumn + 1;
                if (column >= this.columnCount)
                {
                    moveFocus(this.screen);
                    return;
                }
                if (this.grid[selectedRow][column] == -1)
                {
                    moveFocus(this.screen);
                    return;
                }
                selectedColumn = column;
                loadTooltip();
                updateInfoText();
            }
            // Confirm is checked after any movement in the same call, so it acts on the cell the
            // cursor has just moved to.
            if ((consumeKey(14)) || (consumeKey(17))) {
                onConfirm();
            } else if (consumeKey(0)) {
                switch (this.screen.screenId)
                {
                case 0: 
                case 17: 
                case 55: 
                {
                    int slot = slotAt(selectedRow, selectedColumn);
                    if (isEmptySlot(slot)) {
                        break;
                    }
                    Packet packet = new Packet((byte)0);
                    packet.write((int)getType());
                    packet.write(owner);
                    packet.write(positions[slot]);
                    SocketClient.getInstance().sendCommand(393229, packet);
                    GameView.lockInput();
                    break;
                }
                case 9: 
                {
                    byte type = (byte)getType();
                    switch (type)
                    {
                    case 17: 
                        int slot = slotAt(selectedRow, selectedColumn);
                        Packet packet = new Packet((byte)0);
                        packet.writeInt(ObjectManager.currentTarget.entityId);
                        packet.write(type);
                        packet.write(owner);
                        packet.writeShort(slot);
                        SocketClient.getInstance().sendCommand(786437, packet);
                        GameView.lockInput();
                        break;
                    }
                    break;
                }
                case 16: 
                    sendIfFilled(1048588);
                    break;
                case 24: 
                    sendIfFilled(1048592);
                    break;
                case 26: 
                {
                    int slot = slotAt(selectedRow, selectedColumn);
                    if (isEmptySlot(slot)) {
                        break;
                    }
                    Packet packet = new Packet((byte)0);
                    packet.write(packOwners[slot]);
                    packet.write(packPositions[slot]);
                    SocketClient.getInstance().sendCommand(589844, packet);
                    GameView.lockInput();
                    break;
                }
                case 31: 
                {
                    int slot = slotAt(selectedRow, selectedColumn);
                    if (isEmptySlot(slot)) {
                        break;
                    }
                    Packet packet = new Packet((byte)0);
                    packet.writeInt(getSelectedMailId());
                    packet.writeShort(slot);
                    SocketClient.getInstance().sendCommand(589837, packet);
                    GameView.lockInput();
                    break;
                }
                case 32: 
                {
                    int slot = slotAt(selectedRow, selectedColumn);
                    Packet packet = new Packet((byte)0);
                    packet.write(positions[slot]);
                    SocketClient.getInstance().sendCommand(983052, packet);
                    GameView.lockInput();
                    break;
                }
                case 39: 
                {
                    int slot = slotAt(selectedRow, selectedColumn);
                    if (isEmptySlot(slot)) {
                        break;
                    }
                    Packet packet = new Packet((byte)0);
                    packet.write((int)getType());
                    packet.writeShort(slot);
                    SocketClient.getInstance().sendCommand(393240, packet);
                    GameView.lockInput();
                    break;
                }
                case 45: 
                    SocketClient.getInstance().sendCommand(1441801);
                    GameView.lockInput();
                    break;
                case 52: 
                {
                    int slot = slotAt(selectedRow, selectedColumn);
                    switch (getType())
                    {
                    case 93: 
                        if (!isEmptySlot(slot))
                        {
                            SocketClient.getInstance().sendCommand(1638419);
                            GameView.lockInput();
                        }
                        break;
                    case 143: 
                        if (!isEmptySlot(slot))
                        {
                            Packet packet = new Packet((byte)0);
                            packet.writeInt(itemIds[slot]);
                            SocketClient.getInstance().sendCommand(1638418, packet);
                            GameView.lockInput();
                        }
                        break;
                    }
                    break;
                }
                case 53: 
                {
                    int slot = slotAt(selectedRow, selectedColumn);
                    switch (getType())
                    {
                    case 147: 
                        if (!isEmptySlot(slot))
                        {
                            Packet packet = new Packet((byte)0);
                            packet.writeInt(itemIds[slot]);
                            SocketClient.getInstance().sendCommand(1638418, packet);
                            GameView.lockInput();
                        }
                        break;
                    }
                    break;
                }
                case 104: 
                {
                    Packet packet = new Packet((byte)0);
                    int slot = slotAt(selectedRow, selectedColumn);
                    switch (getType())
                    {
                    // Type 216 boards send a leading 0 and types 217 and 218 send a leading 1,
                    // each followed by the item id.
                    case 216: 
                        if (!isEmptySlot(slot))
                        {
                            packet.write(0);
                            packet.writeInt(itemIds[slot]);
                            SocketClient.getInstance().sendCommand(2031621, packet);
                            GameView.lockInput();
                        }
                        break;
                    case 217: 
                    case 218: 
                        if (!isEmptySlot(slot))
                        {
                            packet.write(1);
                            packet.writeInt(itemIds[slot]);
                            SocketClient.getInstance().sendCommand(2031621, packet);
                            GameView.lockInput();
                        }
                        break;
                    }
                    break;
                }
                case 210: 
                {
                    int slot = slotAt(selectedRow, selectedColumn);
                    if (isEmptySlot(slot)) {
                        break;
                    }
                    Packet packet = new Packet((byte)0);
                    packet.writeInt(itemIds[slot]);
                    SocketClient.getInstance().sendCommand(1048598, packet);
                    GameView.lockInput();
                    break;
                }
                }
            }
            else if (consumeKey(16)) {
                // On screen 37, key 16 clears the HUD slot selection and then sends command
                // 1376263.
                switch (this.screen.screenId)
                {
                case 37: 
                    HudController.getInstance();
                    HudController.deselectSlots();
                    SocketClient.getInstance().sendCommand(1376263);
                    break;
                }
            }
        }
    }
    
    /**
     * In moving mode, paint draws the slots, a focus frame on the source cell and a double outline
     * on the target cell. Otherwise it draws the scroll bar, the step buttons for type 174, the
     * slots, the optional highlight and the focus frame on the cursor.
     */
    @Override
    public final void paint(CanvasPainter painter)
    {
        if (visible) {
            if (moving)
            {
                drawSlots(painter);
                if (moving)
                {
                    int fromX = posX + this.moveFromColumn * (50 + cellSize);
                    int fromY = posY + (this.moveFromRow - this.scrollRow) * (50 + rowGap);
                    int toX = posX + this.selectedColumn * (50 + cellSize);
                    int toY = posY + (this.selectedRow - this.scrollRow) * (50 + rowGap);
                    int fromFrameX = fromX - 3;
                    int fromFrameY = fromY - 3;
                    int toFrameX = toX - 3;
                    int toFrameY = toY - 3;
                    // The source frame is drawn only if its row is not scrolled above the board.
                    // With moveFromRow 0 and scrollRow 1, fromY is posY - 54 and the frame is
                    // skipped.
                    if (fromY >= posY) {
                        ItemPanel.drawFocusFrame(painter, fromFrameX, fromFrameY, 56, 56);
                    }
                    painter.setColor(65280);
                    painter.strokeRect(toFrameX, toFrameY, 55, 55);
                    painter.strokeRect(toFrameX - 1, toFrameY - 1, 57, 57);
                }
            }
            else
            {
                int barX = posX + width + 2;
                int barY = posY;
                // The scroll offset is the cursor row times the column pitch, minus the gap; row 2
                // with cellSize 4 gives 104.
                renderer.drawScrollBar(painter, barX, barY, selectedRow * (50 + cellSize) - cellSize);
                if (getType() == 174)
                {
                    Image buttonImage = ImageAssets.panel1;
                    if (focused) {
                        buttonImage = ImageAssets.panel2;
                    }
                    int buttonWidth = buttonImage.getWidth();
                    int buttonHeight = buttonImage.getHeight();
                    DialogHelper.drawImage(painter, buttonImage, barX + 20, barY, 0, 0);
                    DialogHelper.drawImage(painter, buttonImage, barX + 20, barY + 70, 0, 0);
                    int textWidth = GameView.textStyle.stringWidth("上一行");
                    // Both labels are centred using the width of the first label and the image
                    // height, so they share the same offsets.
                    painter.drawText("上一行", barX + 20 + (buttonWidth - textWidth >> 1), (buttonHeight - GameView.lineHeight >> 1) + barY, 0);
                    painter.drawText("下一行", (buttonWidth - textWidth >> 1) + (barX + 20), barY + 70 + (buttonHeight - GameView.lineHeight >> 1), 0);
                }
                drawSlots(painter);
                if (highlight)
                {
                    painter.setColor(1090063);
                    // Four rectangles, each one pixel further out, make an outline four pixels
                    // thick around the board.
                    painter.strokeRect(posX, posY, width - 1, height - 1);
                    painter.strokeRect(posX - 1, posY - 1, width + 2 - 1, height + 2 - 1);
                    painter.strokeRect(posX - 2, posY - 2, width + 4 - 1, height + 4 - 1);
                    painter.strokeRect(posX - 3, posY - 3, width + 6 - 1, height + 6 - 1);
                }
                if (isFocused()) {
                    ItemPanel.drawFocusFrame(painter, posX + selectedColumn * (50 + cellSize) - 3, posY + (this.selectedRow - this.scrollRow) * (50 + rowGap) - 3, 56, 56);
                }
            }
        }
    }
    
    /**
     * Hands the cursor to the board that gains focus, so that moving between neighbouring boards
     * keeps the cursor lined up. Type 8 takes the same row and its last column, type 9 the same
     * row and column 0, type 174 the same column and its last row, and type 175 the same column
     * only.
     */
    @Override
    public final void onFocusLost(BaseSprite next)
    {
        switch (next.getType())
        {
        case 8: 
        {
            BoardScreen board = (BoardScreen)next;
            board.selectedRow = selectedRow;
            board.selectedColumn = board.columnCount - 1;
            board.loadTooltip();
            break;
        }
        case 9: 
        {
            BoardScreen board = (BoardScreen)next;
            board.selectedRow = selectedRow;
            board.selectedColumn = 0;
            board.loadTooltip();
            break;
        }
        case 173: 
            ((GuildPanel)GameContext.getInstance().getScreen(85).findChildById(176)).setText(" ");
            break;
        case 174: 
        {
            BoardScreen board = (BoardScreen)next;
            board.selectedColumn = selectedColumn;
            board.selectedRow = board.rowCount - 1;
            board.loadTooltip();
            break;
        }
        case 175: 
        {
            BoardScreen board = (BoardScreen)next;
            board.selectedColumn = selectedColumn;
            board.loadTooltip();
            break;
        }
        }
    }
    
    public final void setCaption(String text)
    {
        caption = text;
    }
    
    @Override
    public final void setFocused(boolean focused, NoviceScreen screen)
    {
        super.setFocused(focused, screen);
    }
    
    /**
     * True for a padding cell (-1) or for a slot whose item id is -1. This is the guard that lets
     * callers index the slot arrays safely.
     */
    public final boolean isEmptySlot(int slot)
    {
        if (slot == -1) {
            return true;
        }
        return itemIds[slot] == -1;
    }
    
    /**
     * The scroll range covers all rows but the first: 5 rows with cellSize 4 give 4 * 54 - 4 =
     * 212.
     */
    public final void resetScroll()
    {
        renderer.setScrollRange(50, height, (rowCount - 1) * (50 + cellSize) - cellSize);
    }
    
    public final void setOwner(byte newOwner)
    {
        owner = newOwner;
    }
    
    public final void setSelectedRow(int row)
    {
        selectedRow = row;
    }
    
    @Override
    public final void paintMenu(CanvasPainter painter)
    {
        menu.draw(painter);
    }
    
    /**
     * Sets the focused flag directly, without calling setFocused.
     */
    public final void setBusy(boolean busy)
    {
        focused = busy;
    }
    
    /**
     * Lays out the selected slot's description through the shared TextLayout. A layout wider than
     * half the screen is laid out again wrapped at that width; on a 480-pixel screen it wraps at
     * 240. An empty slot or a missing description gives no tooltip.
     */
    public final void loadTooltip()
    {
        int slot = slotAt(selectedRow, selectedColumn);
        if (isEmptySlot(slot))
        {
            tooltip = null;
        }
        else
        {
            String description = descriptions[slot];
            if (description == null)
            {
                tooltip = null;
            }
            else
            {
                TextLayout.getInstance().load(description);
                tooltip = TextLayout.getInstance().measure();
                if (tooltip.getWidth() > GameView.screenWidth >> 1) {
                    tooltip = TextLayout.getInstance().measureLines(GameView.screenWidth >> 1);
                }
            }
        }
    }
    
    @Override
    public final void paintOverlay(CanvasPainter painter)
    {
        // The amount panel is centred on screen at half the screen width and a sixth of its
        // height. On a 480 by 800 screen it is 240 by 133 at (120, 333).
        if (this.choosingAmount)
        {
            int panelWidth = GameView.screenWidth >> 1;
            int panelHeight = GameView.screenHeight / 6;
            int panelX = GameView.screenWidth - panelWidth >> 1;
            int panelY = GameView.screenHeight - panelHeight >> 1;
            ItemPanel.drawFrame(painter, 4, panelX, panelY, panelWidth, panelHeight);
            int centerX = panelX + (panelWidth >> 1);
            int centerY = panelY + (panelHeight >> 1);
            DialogHelper.resetClip(painter);
            this.renderer.setPaging(0, true);
            this.renderer.drawArrows(painter, 3, centerX, centerY, panelWidth - 30);
            String label = (String)this.amountLabels.get(this.amountIndex);
            painter.setColor(16777215);
            painter.drawText(label, centerX, centerY - (GameView.lineHeight >> 1), 17);
        }
        else if ((isFocused()) && (this.tooltip != null))
        {
            // The tooltip is anchored at the centre of the selected cell. It opens to the right of
            // the cell in the left half of the screen and to the left in the right half, clamped
            // to the screen edges. It opens downward unless the cell is within 30 pixels above the
            // vertical middle of the screen or below it.
            int tipX = this.posX + this.selectedColumn * (50 + cellSize) + 25;
            int tipY = this.posY + (selectedRow - this.scrollRow) * (50 + rowGap) + 25;
            IconSprite sprite = this.tooltip;
            // The frame is 30 pixels wider and 8 pixels taller than the text, so the text is inset
            // 15 pixels horizontally and 4 pixels vertically.
            int tipWidth = sprite.getWidth() + 30;
            int tipHeight = sprite.getHeight() + 8;
            if (tipX < GameView.screenWidth >> 1)
            {
                tipX += 10;
                if (tipX + tipWidth >= GameView.screenWidth) {
                    tipX = GameView.screenWidth - tipWidth;
                }
            }
            else
            {
                tipX = tipX - tipWidth - 10;
                if (tipX <= 0) {
                    tipX = 0;
                }
            }
            if (tipY < (GameView.screenHeight >> 1) - 30) {
                tipY += 10;
            } else {
                tipY = tipY - tipHeight - 10;
            }
            ItemPanel.drawFrame(painter, 4, tipX, tipY, tipWidth, tipHeight);
            sprite.setX(tipX + 15);
            sprite.setY(tipY + 4);
            sprite.draw(painter);
        }
    }
    
    /**
     * Reallocates every per-slot array at the new size and clears it, so all slot data is lost and
     * callers refill afterwards. The column count drops to the slot count when there are fewer
     * slots than the width given at construction; otherwise it goes back to that width. The count
     * must be above zero: zero makes columnCount 0, and the modulo below then throws
     * ArithmeticException.
     */
    public final void setSlotCount(short count)
    {
        slotCount = count;
        itemIds = new int[count];
        iconIds = new int[count];
        descriptions = new String[count];
        underlayIcons = new byte[count];
        counts = new byte[count];
        maxAmounts = new byte[count];
        borderColors = new int[count];
        tags = new byte[count];
        marks = new boolean[count];
        cooldowns = new int[count];
        activeFlags = new boolean[count];
        sourceTypes = new byte[count];
        sourceIndexes = new short[count];
        cooldownTotals = new int[count];
        names = new String[count];
        details = new String[count];
        positions = new short[count];
        infoTexts = new String[count];
        clearAllSlots();
        // With 3 slots and an initial width of 5, columnCount becomes 3, so the one row of the
        // grid has no padding.
        if (count < initialColumns) {
            columnCount = count;
        } else {
            columnCount = initialColumns;
        }
        // This rounds up: 10 slots in 4 columns give a rowCount of 3.
        if (count % columnCount == 0) {
            rowCount = ((short)(count / columnCount));
        } else {
            rowCount = ((short)(count / columnCount + 1));
        }
        // The grid always has at least visibleRows rows, so the drawing and touch loops over the
        // visible rows stay inside it. With 10 slots, 4 columns and 5 visible rows this builds a
        // 5x4 grid whose last 10 cells are -1.
        if (rowCount <= visibleRows) {
            buildGrid(visibleRows, columnCount, count);
        } else {
            buildGrid(rowCount, columnCount, count);
        }
    }
    
    public final void setHighlight(boolean highlighted)
    {
        highlight = highlighted;
    }
    
    public final short getSlotCount()
    {
        return slotCount;
    }
    
    /**
     * Sets every field of one slot back to -1, null or false. Setting itemIds to -1 is what makes
     * isEmptySlot report the slot as empty.
     */
    public final void clearSlot(short slot)
    {
        itemIds[slot] = -1;
        iconIds[slot] = -1;
        descriptions[slot] = null;
        underlayIcons[slot] = -1;
        counts[slot] = -1;
        maxAmounts[slot] = -1;
        borderColors[slot] = -1;
        tags[slot] = -1;
        marks[slot] = false;
        cooldowns[slot] = -1;
        activeFlags[slot] = false;
        sourceTypes[slot] = -1;
        sourceIndexes[slot] = -1;
        cooldownTotals[slot] = -1;
        names[slot] = null;
        details[slot] = null;
        positions[slot] = -1;
        infoTexts[slot] = null;
    }
    
    public final void setPhase(short newPhase)
    {
        phase = newPhase;
    }
    
    @Override
    protected final boolean isMenuOpen()
    {
        return menu.isOpen();
    }
    
    /**
     * Moves the menu selection. Keys 14 and 17 run the selected entry through onMenuSelected, and
     * key 18 closes the menu.
     */
    @Override
    public final void handleMenuKeys()
    {
        menu.moveSelection();
        if ((consumeKey(14)) || (consumeKey(17))) {
            onMenuSelected();
        } else if (consumeKey(18)) {
            closeMenu();
        }
    }
    
    /**
     * Counts each positive cooldown down by one per tick until it reaches 0. Cleared slots hold -1
     * and are left as they are.
     */
    @Override
    public final void tick()
    {
        for (int slot = 0; slot < slotCount; slot++)
        {
            int cooldown = cooldowns[slot];
            if (cooldown > 0)
            {
                cooldown--;
                cooldowns[slot] = cooldown;
            }
        }
    }
    
    @Override
    protected final void handleTouch()
    {
        // A hit on the menu button acts as confirm for the selected cell.
        if (GameView.isMenuButtonHit()) {
            onConfirm();
        } else {
            handleScrollButtons();
            handleSlotTouch();
            handleScrollButtons();
        }
    }
    
    @Override
    protected final void handleMenuTouch()
    {
        if (menu.isSelectedTouched()) {
            onMenuSelected();
        } else if (GameView.isRightButtonHit()) {
            // The right button presses key 18, the key that handleMenuKeys treats as closing the
            // menu.
            GameView.pressKey(18);
        } else {
            menu.handleTouch();
        }
    }
    
    /**
     * Runs the touch hit-test first, so a touch that moved focus to this board also selects the
     * cell that was touched, and then loads the tooltip.
     */
    public final void onFocusGained()
    {
        handleSlotTouch();
        loadTooltip();
    }
    
    @Override
    protected final void handleDrag() {}
    
    @Override
    protected final void handleRelease() {}
    
    /**
     * Remembers the source cell and switches handleKeys to moveCursor until a confirm or cancel
     * clears the moving flag.
     */
    public final void startMoving()
    {
        moveFromRow = selectedRow;
        moveFromColumn = selectedColumn;
        moving = true;
    }
    
    public final void stopMoving()
    {
        moving = false;
    }
}
