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

import java.lang.reflect.Array;

public final class BoardScreen
extends BaseSprite
{
    /**
     * Slot index held for the server reply after an empty-slot request on screen 52.
     */
    public static byte pendingSlot;
    /**
     * Horizontal gap after each 50-pixel slot, so the column pitch is 50 + cellSize. It is static,
     * so all boards share it and the last updateCellSize call sets it for every one of them.
     */
    public static short cellSize = 4;
    /**
     * Vertical gap between slot rows; the row pitch is 50 + rowGap.
     */
    public static short rowGap = 4;
    // background icons of the slots on board 8
    private static int[] leftSlotIcons = { 1, 4, 8, 7, 6, 3, 5, 2 };
    // background icons of the slots on board 9
    private static int[] rightSlotIcons = { 15, 14, 10, 9, 0, 39, 0, 0 };
    /**
     * The pack slot chosen last, shared by all boards and read by the screen-27 confirm.
     */
    private static int packSlot = 0;
    /**
     * Origin position of the item in each of the 6 pack slots, indexed by pack slot.
     */
    public static short[] packPositions = new short[6];
    /**
     * Owner board of the item in each of the 6 pack slots, indexed by pack slot.
     */
    public static byte[] packOwners = new byte[6];
    /**
     * Points left for taking items back out of the pack; each return costs 10.
     */
    public static int packPoints = 10;
    public int selectedRow;
    public int selectedColumn;
    public int[][] grid;
    private String caption;
    private short phase;
    private int moveFromRow;
    private int moveFromColumn;
    private int amountIndex;
    private IconSprite tooltip;
    private boolean amountChosen;
    public byte owner;
    public int scrollRow = 0;
    public short rowCount = 0;
    private short slotCount = 0;
    private short initialRows = 0;
    private short initialColumns = 0;
    private int spareValue = 0;
    public int[] itemIds = null;
    public int[] iconIds = null;
    public String[] descriptions = null;
    public byte[] underlayIcons = null;
    public byte[] counts = null;
    public byte[] maxAmounts = null;
    public int[] borderColors = null;
    public byte[] tags = null;
    public boolean[] marks = null;
    public int[] cooldowns = null;
    public boolean[] activeFlags = null;
    public byte[] sourceTypes = null;
    public short[] sourceIndexes = null;
    public int[] cooldownTotals = null;
    public String[] names = null;
    public String[] details = null;
    public short[] positions = null;
    public String[] infoTexts = null;
    private boolean highlight = false;
    public boolean moving = false;
    public boolean choosingAmount = false;
    private ByteQueue amountLabels = new ByteQueue();
    /**
     * Number of visible rows: the first size argument. Every layout formula uses it as the
     * vertical extent.
     */
    public int cursorCol;
    /**
     * Number of columns: the second size argument. setSlotCount may lower it below the width given
     * at construction.
     */
    public short cursorRow;
    private PageBar renderer;
    
    public BoardScreen(byte paramByte, short paramShort1, short paramShort2, short paramShort3, short paramShort4, byte paramByte2, NoviceScreen paramScreen)
    {
        // setSlotCount must run before updateCellSize because it can lower cursorRow, and width
        // is computed from cursorRow. With 5 columns but 3 slots the width is 3 * 54 - 4 = 158
        // rather than 266.
        this(paramByte, paramShort1, paramShort2, paramShort3, paramShort4, paramByte2, paramScreen, (byte)0);
        setSlotCount(this.slotCount);
        updateCellSize();
    }
    
    /**
     * The trailing byte is never read; it only gives this overload a distinct signature.
     */
    private BoardScreen(byte paramByte1, short paramShort1, short paramShort2, short paramShort3, short paramShort4, byte paramByte2, NoviceScreen paramScreen, byte paramByte3)
    {
        super(paramByte1, paramShort1, paramShort2, (short)0, (short)0, paramScreen);
        setType(paramByte2);
        focusable = true;
        slotCount = ((short)(paramShort3 * paramShort4));
        cursorCol = paramShort3;
        cursorRow = paramShort4;
        initialRows = paramShort3;
        initialColumns = paramShort4;
        short i2;
        switch (kind)
        {
        case 0: 
            // rowCount is still 0 here because setSlotCount only runs after this constructor
            // returns. So type 0 yields 51 and type 1 yields -cellSize.
            i2 = (short)((50 + cellSize) * rowCount - cellSize + (1 + (50 + cellSize)));
            break;
        case 1: 
            i2 = (short)((50 + cellSize) * rowCount - cellSize);
            break;
        default: 
            i2 = 0;
        }
        width = i2;
        // Height of the visible rows without the trailing gap: 3 visible rows with rowGap 4 give 3
        // * 54 - 4 = 158.
        height = ((short)((50 + rowGap) * cursorCol - rowGap));
        init();
        menu = new ListMenu();
        renderer = new PageBar();
    }
    
    public BoardScreen(short paramShort1, short paramShort2, NoviceScreen paramScreen)
    {
        super((byte)0, (short)0, (short)0, (short)0, (short)0, paramScreen);
        setType((byte)1);
        focusable = true;
        slotCount = ((short)(paramShort1 * paramShort2));
        cursorCol = paramShort1;
        cursorRow = paramShort2;
        initialRows = paramShort1;
        initialColumns = paramShort2;
        menu = new ListMenu();
        renderer = new PageBar();
        setSlotCount(this.slotCount);
        updateCellSize();
    }
    
    /**
     * Boards whose parent is screen 5 use 2-pixel column gaps; all others use 4. Because cellSize
     * is static, this also changes the layout of boards already built.
     */
    private void updateCellSize()
    {
        if ((this.screen != null) && (this.screen.screenId == 5)) {
            cellSize = 2;
        } else {
            cellSize = 4;
        }
        // The box size leaves out the gap after the last cell: 4 columns at cellSize 4 give 4 * 54
        // - 4 = 212 pixels.
        width = ((short)(this.cursorRow * (50 + cellSize) - cellSize));
        height = ((short)(this.cursorCol * (50 + rowGap) - rowGap));
    }
    
    /**
     * The confirm action is chosen by the parent screen id and, within that, by this board's
     * command. Most branches do nothing on an empty or padding slot. Branches that send a request
     * call GameView.lockInput afterwards.
     */
    private void onConfirm()
    {
        switch (this.screen.screenId)
        {
        case 0: 
        {
            int i1 = slotAt(selectedRow, selectedColumn);
            if (isEmptySlot(i1)) {
                break;
            }
            switch (getType())
            {
            case 8: 
                menu.show(MenuActionTable.wornEquipLabels, MenuActionTable.wornEquipCodes);
                menu.open();
                break;
            case 9: 
                if (positions[i1] == 5)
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
                SocketClient.getInstance().sendCommand(1048578);
                GameView.lockInput();
                break;
            }
            break;
        case 17: 
            sendSlotCommand(1048579);
            break;
        case 26: 
        {
            int i1 = slotAt(selectedRow, selectedColumn);
            switch (getType())
            {
            case 90: 
                if (-1 == itemIds[i1])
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
            int i1 = slotAt(selectedRow, selectedColumn);
            if (isEmptySlot(i1)) {
                break;
            }
            // Moves the item into the pack board at packSlot, which was set by the menu entry that
            // loaded this screen. packOwners and packPositions record where the item came from, so
            // returning it and sendRoomState can name its origin. The origin slot is emptied
            // locally only; nothing is sent here.
            short s1 = positions[i1];
            byte b1 = this.owner;
            int i2 = itemIds[i1];
            int i3 = iconIds[i1];
            ItemListHandler.getInstance().panel.slots[b1].itemIds[i1] = -1;
            BoardScreen localBoardScreen = (BoardScreen)GameContext.getInstance().getScreen(26).findChildById(90);
            localBoardScreen.iconIds[packSlot] = i3;
            localBoardScreen.itemIds[packSlot] = i2;
            localBoardScreen.positions[packSlot] = ((short)packSlot);
            packOwners[packSlot] = b1;
            packPositions[packSlot] = s1;
            GameContext.getInstance().popScreen();
            break;
        }
        case 31: 
        {
            int i1 = slotAt(selectedRow, selectedColumn);
            if (itemIds[i1] == -1)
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
            int i1 = slotAt(selectedRow, selectedColumn);
            if (isEmptySlot(i1)) {
                break;
            }
            short s1 = positions[i1];
            // Builds a chat tag such as "[4:07]". The first number is 4 for command 8, 5 for
            // command 9 and 0 otherwise; the position follows, padded to two digits.
            String str1 = "[" + (getType() == 8 ? 4 : getType() == 9 ? 5 : 0) + ":"
                    + (s1 < 10 ? "0" + (int)s1 : "" + (int)s1) + "]";
            String str2 = new StringBuilder(String.valueOf(ChatInput.text)).append(str1).toString();
            // The 30-character limit is checked on the message with the tag added. On overflow the
            // message stays unchanged and the screen stays open.
            if (str2.length() > 30)
            {
                MessageBox.show("聊天字数不能超过30个字!", "确定", "", 0, 0);
                break;
            }
            ChatInput.text = str2;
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
            int i1 = slotAt(selectedRow, selectedColumn);
            if (isEmptySlot(i1)) {
                break;
            }
            Packet localPacket = new Packet((byte)0);
            localPacket.write((int)getType());
            localPacket.writeIndex(i1);
            SocketClient.getInstance().sendCommand(393240, localPacket);
            GameView.lockInput();
            break;
        }
        case 46: 
        {
            int i1 = slotAt(selectedRow, selectedColumn);
            ((ActionButton)GameContext.getInstance().getScreen(46).findChildById(129)).setText(descriptions[i1]);
            BoardScreen localBoardScreen = (BoardScreen)GameContext.getInstance().getScreen(46).findChildById(128);
            localBoardScreen.itemIds[0] = itemIds[i1];
            localBoardScreen.iconIds[0] = iconIds[i1];
            localBoardScreen.counts[0] = counts[i1];
            DataIds.selectedOwner = this.owner;
            DataIds.selectedSlot = ((byte)i1);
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
                int i1 = slotAt(selectedRow, selectedColumn);
                if (itemIds[i1] != -1)
                {
                    Packet localPacket = new Packet((byte)0);
                    localPacket.write(i1);
                    // A filled slot asks for confirmation first, with the slot index carried as
                    // the message box callback payload. An empty slot records pendingSlot for the
                    // reply and sends the request directly.
                    MessageBox.show("已有宝石,确定要更换吗?", "更换", "取消", 167837731, 0);
                    MessageBox.current().setCallback(localPacket);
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
            int i1 = slotAt(selectedRow, selectedColumn);
            if (isEmptySlot(i1)) {
                break;
            }
            if (activeFlags[i1]) {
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
            Packet localPacket = new Packet((byte)0);
            localPacket.write(getType());
            (LayoutLoader.dataReader = new Packet((byte)0)).write(getType());
            LayoutLoader.dataReader.write((short)slotAt(selectedRow, selectedColumn));
            SocketClient.getInstance().sendCommand(2031618, localPacket);
            break;
        }
        case 105: 
        {
            int i1 = slotAt(selectedRow, selectedColumn);
            if (isEmptySlot(i1)) {
                break;
            }
            // Rewinds the buffer filled by the screen-104 branch and reads its two values back in
            // the order they were written.
            LayoutLoader.dataReader.reset();
            short s1 = LayoutLoader.dataReader.readShort();
            short s2 = LayoutLoader.dataReader.readShort();
            Packet localPacket = new Packet((byte)0);
            localPacket.write(s1);
            localPacket.write(s2);
            localPacket.writeInt(itemIds[i1]);
            localPacket.write(getType());
            SocketClient.getInstance().sendCommand(2031619, localPacket);
            GameContext.getInstance().popScreen();
            GameView.lockInput();
            break;
        }
        case 207: 
        {
            int i1 = slotAt(selectedRow, selectedColumn);
            if (isEmptySlot(i1)) {
                break;
            }
            if (activeFlags[i1]) {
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
                int i1 = slotAt(selectedRow, selectedColumn);
                if (itemIds[i1] != -1)
                {
                    Packet localPacket = new Packet((byte)0);
                    localPacket.writeInt(itemIds[i1]);
                    localPacket.write(i1);
                    SocketClient.getInstance().sendCommand(1638422, localPacket);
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
    
    private void showListMenu()
    {
        this.menu.show(MenuActionTable.missionLookSubmitLabels, MenuActionTable.missionLookSubmitCodes);
        this.menu.open();
    }
    
    /**
     * Handles the chosen menu entry, keyed by its command code. Most entries fill the shared
     * packet and set it as the selection callback before sendSelected. The packet is released at
     * the end.
     */
    private void onMenuSelected()
    {
        int i1 = slotAt(selectedRow, selectedColumn);
        Packet localPacket = new Packet((byte)0);
        int i2 = menu.getSelectedCommand();
        switch (i2)
        {
        case -1: 
            menu.pop();
            break;
        case 393225: 
        {
            boolean bool;
            switch (getType())
            {
            case 8: 
                bool = true;
                break;
            case 9: 
                bool = false;
                break;
            default: 
                bool = true;
            }
            localPacket.write(bool);
            localPacket.write(positions[i1]);
            localPacket.writeInt(itemIds[i1]);
            localPacket.write(counts[i1]);
            menu.setSelectedCallback(localPacket);
            menu.sendSelected();
            menu.pop();
            break;
        }
        case 393229: 
            localPacket.write((int)getType());
            localPacket.write(owner);
            localPacket.write(positions[i1]);
            menu.setSelectedCallback(localPacket);
            menu.sendSelected();
            menu.pop();
            break;
        case 393244: 
        case 1048593: 
        case 1048595: 
            localPacket.write((int)getType());
            localPacket.write(owner);
            localPacket.write(positions[i1]);
            localPacket.writeInt(itemIds[i1]);
            menu.setSelectedCallback(localPacket);
            menu.sendSelected();
            menu.pop();
            break;
        case 589830: 
            sendRoomState(screen);
            menu.pop();
            break;
        case 589837: 
            localPacket.writeInt(getLocalPlayerId());
            localPacket.writeIndex(i1);
            menu.setSelectedCallback(localPacket);
            menu.sendSelected();
            menu.pop();
            break;
        case 589838: 
        case 589845: 
            localPacket.writeInt(getLocalPlayerId());
            menu.setSelectedCallback(localPacket);
            menu.sendSelected();
            menu.pop();
            break;
        case 589844: 
            localPacket.write(packOwners[i1]);
            localPacket.write(packPositions[i1]);
            menu.setSelectedCallback(localPacket);
            menu.sendSelected();
            menu.pop();
            break;
        case 655380: 
            localPacket.writeInt(itemIds[i1]);
            localPacket.write(positions[i1]);
            localPacket.write(counts[i1]);
            menu.setSelectedCallback(localPacket);
            menu.sendSelected();
            menu.pop();
            break;
        case 655400: 
            localPacket.write((int)getType());
            localPacket.write(owner);
            localPacket.write(positions[i1]);
            menu.setSelectedCallback(localPacket);
            menu.sendSelected();
            menu.pop();
            break;
        case 786434: 
        {
            int i3 = slotAt(selectedRow, selectedColumn);
            openAmountPicker(maxAmounts[i3]);
            menu.pop();
            break;
        }
        case 786437: 
            localPacket.writeInt(ObjectManager.getCurrentTarget().entityId);
            localPacket.write((int)getType());
            localPacket.write(owner);
            localPacket.write(positions[i1]);
            menu.setSelectedCallback(localPacket);
            menu.sendSelected();
            menu.pop();
            break;
        case 851970: 
            localPacket.writeInt(itemIds[i1]);
            localPacket.write(positions[i1]);
            localPacket.write(counts[i1]);
            menu.setSelectedCallback(localPacket);
            menu.sendSelected();
            menu.pop();
            break;
        case 851973: 
            localPacket.write((int)getType());
            localPacket.write(owner);
            localPacket.write(positions[i1]);
            menu.setSelectedCallback(localPacket);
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
            localPacket.write(positions[i1]);
            menu.setSelectedCallback(localPacket);
            menu.sendSelected();
            menu.pop();
            break;
        case 1048596: 
        case 1048598: 
            // On an empty slot this returns at once and leaves the menu open.
            if (!isEmptySlot(i1))
            {
                localPacket = new Packet((byte)0);
                localPacket.writeInt(itemIds[i1]);
                SocketClient.getInstance().sendCommand(i2, localPacket);
                GameView.lockInput();
                menu.pop();
                break;
            }
            return;
        case 1441801: 
            SocketClient.getInstance().sendCommand(i2);
            GameView.lockInput();
            menu.pop();
            break;
        case 1441804: 
        case 1441805: 
        {
            ItemList localListScreen = (ItemList)GameContext.getInstance().getCurrentScreen().findChildById(194);
            int i3 = localListScreen.getSelectedItem().id;
            localPacket = new Packet((byte)0);
            localPacket.writeInt(i3);
            localPacket.write(localListScreen.currentPage);
            SocketClient.getInstance().sendCommand(i2, localPacket);
            GameView.lockInput();
            menu.pop();
            break;
        }
        case 1900546: 
        {
            int i3 = slotAt(selectedRow, selectedColumn);
            openAmountPicker(maxAmounts[i3]);
            menu.pop();
            break;
        }
        case 1900547: 
            SocketClient.getInstance().sendCommand(i2);
            GameView.lockInput();
            menu.pop();
            break;
        case 1900548: 
            menu.pop();
            break;
        case 1900549: 
        {
            int i3 = slotAt(selectedRow, selectedColumn);
            byte b2 = sourceTypes[i3];
            short s3 = sourceIndexes[i3];
            Packet localPacket2 = new Packet((byte)0);
            localPacket2.write(b2);
            localPacket2.write(s3);
            SocketClient.getInstance().sendCommand(1900549, localPacket2);
            GameView.lockInput();
            menu.pop();
            break;
        }
        case 1900550: 
            SocketClient.getInstance().sendCommand(i2);
            GameView.lockInput();
            menu.pop();
            break;
        case 1900551: 
            localPacket.write(GameView.clientId);
            SocketClient.getInstance().sendCommand(1900551, localPacket);
            GameView.lockInput();
            menu.pop();
            break;
        case 1900564: 
        {
            int i3 = slotAt(selectedRow, selectedColumn);
            byte b4 = sourceTypes[i3];
            short s5 = sourceIndexes[i3];
            Packet localPacket4 = new Packet((byte)0);
            localPacket4.write(b4);
            localPacket4.write(s5);
            SocketClient.getInstance().sendCommand(1900564, localPacket4);
            GameView.lockInput();
            menu.pop();
            break;
        }
        case 1900565: 
        {
            int i3 = slotAt(selectedRow, selectedColumn);
            byte b3 = sourceTypes[i3];
            short s4 = sourceIndexes[i3];
            Packet localPacket3 = new Packet((byte)0);
            localPacket3.write(b3);
            localPacket3.write(s4);
            SocketClient.getInstance().sendCommand(1900565, localPacket3);
            GameView.lockInput();
            menu.pop();
            break;
        }
        case 1966089: 
            menu.sendSelected();
            menu.pop();
            GameView.setInputDisabled(true);
            break;
        case 167837698: 
            // Remembers which pack slot to fill. The screen-27 branch of onConfirm reads it once
            // the loaded layout confirms a choice.
            BoardScreen.packSlot = i1;
            LayoutLoader.getInstance().loadLayout("ui/dat/minipack.ui", 27, true, "ui/dat/minipack.dat");
            menu.pop();
            break;
        case 167837699: 
            BoardScreen.packSlot = i1;
            if (itemIds[i1] != -1)
            {
                BackpackGrid localBackpackGrid = ItemListHandler.getInstance().panel;
                byte b1 = packOwners[packSlot];
                BoardScreen localBoardScreen = localBackpackGrid.slots[b1];
                short s1 = packPositions[packSlot];
                localBoardScreen.itemIds[s1] = itemIds[i1];
                localBoardScreen.iconIds[s1] = iconIds[i1];
                ActionButton localActionButton = (ActionButton)screen.findChildById(5);
                // Taking an item back costs 10 points. It only writes the board arrays at the
                // recorded origin, then empties the pack slot.
                packPoints -= 10;
                localActionButton.setText("0</&<16><16>103></#ffff00>" + packPoints + "</&<16><16>102></#ffff00>");
                itemIds[i1] = -1;
            }
            menu.pop();
            break;
        case 167837753: 
            closeMenu();
            break;
        }
        localPacket.release();
    }
    
    private void closeMenu()
    {
        menu.pop();
    }
    
    /**
     * Sends the chosen amount for parent screens 9, 85 and 207, then leaves amount mode. Other
     * screens send nothing and stay in amount mode.
     */
    private void sendMenuCommand()
    {
        int i1 = slotAt(selectedRow, selectedColumn);
        Packet localPacket = new Packet((byte)0);
        switch (this.screen.screenId)
        {
        case 9: 
            localPacket.write(positions[i1]);
            // amountIndex is 0-based but the server gets the 1-based amount: the third label "3/5"
            // sends 3.
            localPacket.write(amountIndex + 1);
            SocketClient.getInstance().sendCommand(786434, localPacket);
            GameView.lockInput();
            endChoosing();
            break;
        case 85: 
        case 207: 
            byte b1 = sourceTypes[i1];
            short s1 = sourceIndexes[i1];
            localPacket.write(b1);
            localPacket.write(s1);
            localPacket.write(amountIndex + 1);
            SocketClient.getInstance().sendCommand(1900546, localPacket);
            GameView.lockInput();
            endChoosing();
            break;
        }
    }
    
    private void updateInfoText()
    {
        switch (this.screen.screenId)
        {
        case 9: 
        {
            int i1 = slotAt(selectedRow, selectedColumn);
            ActionButton localActionButton = (ActionButton)GameContext.getInstance().getCurrentScreen().findChildById(165);
            if (isEmptySlot(i1)) {
                localActionButton.setText(" ");
            } else {
                localActionButton.setText(this.infoTexts[i1]);
            }
            break;
        }
        case 52: 
        {
            int i1 = slotAt(selectedRow, selectedColumn);
            ActionButton localActionButton = (ActionButton)GameContext.getInstance().getScreen(52).findChildById(145);
            if (itemIds[i1] != -1) {
                localActionButton.setText(names[i1]);
            } else {
                localActionButton.setText("");
            }
            break;
        }
        case 85: 
        {
            int i1 = slotAt(selectedRow, selectedColumn);
            GuildPanel localGuildPanel = (GuildPanel)GameContext.getInstance().getScreen(85).findChildById(176);
            if (isEmptySlot(i1)) {
                localGuildPanel.setText(" ");
            } else {
                localGuildPanel.setText(details[i1]);
            }
            break;
        }
        case 225: 
        case 227: 
        {
            int i1 = slotAt(selectedRow, selectedColumn);
            GuildPanel localGuildPanel = (GuildPanel)this.screen.findChildById(224);
            if (isEmptySlot(i1)) {
                localGuildPanel.setText(" ");
            } else {
                localGuildPanel.setText(names[i1]);
            }
            break;
        }
        }
    }
    
    /**
     * Hit areas are 100x40, placed 20 pixels right of the grid, the second one 70 pixels lower.
     * They press the row-up (11) and row-down (13) keys.
     */
    private void handleScrollButtons()
    {
        int i1 = this.posX + this.width + 2;
        int i2 = this.posY;
        if (GameView.consumeTouchIn(i1 + 20, i2, 100, 40)) {
            GameView.pressKey(11);
        } else if (GameView.consumeTouchIn(i1 + 20, i2 + 70, 100, 40)) {
            GameView.pressKey(13);
        }
    }
    
    /**
     * Each cell's hit area includes its trailing gap. Tapping the selected slot again presses
     * confirm (14); tapping a padding cell is taken but changes nothing.
     */
    private void handleSlotTouch()
    {
        int i1 = this.scrollRow + this.cursorCol;
        for (int i2 = this.scrollRow; i2 < i1; i2++) {
            for (int i3 = 0; i3 < this.cursorRow; i3++) {
                if (GameView.consumeTouchIn(this.posX + i3 * (50 + cellSize), this.posY + (i2 - this.scrollRow) * (50 + rowGap), 50 + cellSize, 50 + rowGap))
                {
                    if (slotAt(i2, i3) != -1)
                    {
                        if ((selectedRow == i2) && (selectedColumn == i3))
                        {
                            GameView.pressKey(14);
                            return;
                        }
                        selectedRow = i2;
                        selectedColumn = i3;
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
     * hold -1 and mark padding. With 3 rows, 4 columns and 10 slots the last row is 8, 9, -1, -1,
     * so padding only follows the last slot.
     */
    private void buildGrid(int paramInt1, int paramInt2, int paramInt3)
    {
        int[] arrayOfInt = { paramInt1, paramInt2 };
        this.grid = ((int[][])Array.newInstance(Integer.TYPE, arrayOfInt));
        int i1 = 0;
        for (int i2 = 0; i2 < paramInt1; i2++) {
            for (int i3 = 0; i3 < paramInt2; i3++)
            {
                if (i1 >= paramInt3) {
                    this.grid[i2][i3] = -1;
                } else {
                    this.grid[i2][i3] = i1;
                }
                i1++;
            }
        }
    }
    
    public static void sendRoomState(NoviceScreen paramScreen)
    {
        Packet localPacket = new Packet((byte)0);
        TaskHelper localTaskHelper1 = (TaskHelper)paramScreen.findChildById(87);
        TaskHelper localTaskHelper2 = (TaskHelper)paramScreen.findChildById(88);
        GuildPanel localGuildPanel = (GuildPanel)paramScreen.findChildById(89);
        String str1 = localTaskHelper1.getText();
        String str2 = localTaskHelper2.getText();
        String str3 = localGuildPanel.getText();
        localPacket.write(str1);
        localPacket.write(str2);
        localPacket.write(str3);
        BoardScreen localBoardScreen = (BoardScreen)paramScreen.findChildById(90);
        // Always sends exactly 6 pack entries, each as owner, origin position and item id. Board
        // 90 therefore needs at least 6 slots.
        for (int i2 = 0; i2 < 6; i2++)
        {
            localPacket.write(packOwners[i2]);
            localPacket.write(packPositions[i2]);
            localPacket.writeInt(localBoardScreen.itemIds[i2]);
        }
        TaskHelper localTaskHelper3 = (TaskHelper)paramScreen.findChildById(91);
        // A null text is sent as "0".
        localPacket.write(localTaskHelper3.integerPart == null ? "0" : localTaskHelper3.integerPart);
        localPacket.write(localTaskHelper3.fractionPart == null ? "0" : localTaskHelper3.fractionPart);
        SocketClient.getInstance().sendCommand(589830, localPacket);
        GameView.lockInput();
    }
    
    /**
     * Returns false for the three listed values and true for all others.
     */
    public static boolean isBlockedAction(int paramInt)
    {
        boolean i2 = true;
        switch (paramInt)
        {
        case 7010048: 
        case 9868693: 
        case 15856113: 
            i2 = false;
        }
        return i2;
    }
    
    private void drawSlots(CanvasPainter paramGraphics)
    {
        int i1 = this.scrollRow + this.cursorCol;
        for (int i2 = this.scrollRow; i2 < i1; i2++) {
            for (int i3 = 0; i3 < this.cursorRow; i3++)
            {
                // Padding cells (-1) are skipped entirely, including their frame.
                int i4 = this.grid[i2][i3];
                if (i4 != -1)
                {
                    int i5 = this.posX + i3 * (50 + cellSize);
                    int i6 = this.posY + (i2 - this.scrollRow) * (50 + rowGap);
                    DialogHelper.prepare(paramGraphics);
                    paramGraphics.drawAligned(ImageAssets.grid, i5, i6, 0);
                    int i7 = i5 + 25;
                    int i8 = i6 + 25;
                    int i9;
                    // Boards with command 8 or 9 draw a fixed background icon per slot index from
                    // the tables above, so those boards can hold at most 8 slots.
                    switch (getType())
                    {
                    case 8: 
                        i9 = leftSlotIcons[i4];
                        paramGraphics.drawAligned(ImageAssets.itemIcons[i9], i7, i8, 3);
                        ItemPanel.drawShade(paramGraphics, i7 - 25, i8 - 25, 50, 50);
                        break;
                    case 9: 
                        i9 = rightSlotIcons[i4];
                        paramGraphics.drawAligned(ImageAssets.itemIcons[i9], i7, i8, 3);
                        ItemPanel.drawShade(paramGraphics, i7 - 25, i8 - 25, 50, 50);
                        break;
                    }
                    if (!isEmptySlot(i4))
                    {
                        byte b1 = underlayIcons[i4];
                        // Both -1 (cleared) and 0 mean there is no underlay icon.
                        if ((b1 != -1) && (b1 != 0)) {
                            paramGraphics.drawAligned(ImageAssets.itemIcons[b1], i7, i8, 3);
                        }
                        i9 = iconIds[i4];
                        paramGraphics.drawAligned(ImageAssets.itemIcons[i9], i7, i8, 3);
                        paramGraphics.setColor(borderColors[i4]);
                        paramGraphics.strokeRect(i7 - 26, i8 - 26, 51, 51);
                        byte b2 = counts[i4];
                        // Stack counts show only above 1, and the font size is set back to 20
                        // afterwards.
                        if (b2 > 1)
                        {
                            GameView.resources.setFontSize(12);
                            paramGraphics.setColor(16777215);
                            paramGraphics.drawText(new StringBuilder(String.valueOf(b2)).toString(), i7 + 24 - 10, i8 + 15 - 3, 0);
                            GameView.resources.setFontSize(20);
                        }
                        i9 = cooldowns[i4];
                        if (i9 > 0) {
                            // The overlay height shrinks with the remaining cooldown: 30 of 60
                            // ticks left gives 30 * 50 / 60 = 25 pixels. cooldownTotals must be
                            // above 0 whenever cooldowns is.
                            ItemPanel.drawShade(paramGraphics, i7 - 25, i8 - 25, 50, i9 * 50 / cooldownTotals[i4]);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Payload order: the value 2, both shortcut keys, then the pending slot as an int.
     */
    public static void sendShortcut()
    {
        Packet localPacket = new Packet((byte)0);
        localPacket.write(2);
        localPacket.write(ShortcutItemWidget.codes[0]);
        localPacket.write(ShortcutItemWidget.codes[1]);
        localPacket.writeInt(ShortcutItemWidget.pendingSlot);
        SocketClient.getInstance().sendCommand(1376257, localPacket);
        GameView.lockInput();
    }
    
    /**
     * Sends the bare request only when this board's command is 93 and the selected slot holds an
     * item.
     */
    private void sendIfFilled(int paramInt)
    {
        switch (getType())
        {
        case 93: 
            if (!isEmptySlot(slotAt(selectedRow, selectedColumn)))
            {
                SocketClient.getInstance().sendCommand(paramInt);
                GameView.lockInput();
            }
            break;
        }
    }
    
    /**
     * Sends command, owner, position and item id for the selected slot. A slot whose itemIds entry
     * is -1 sends nothing.
     */
    private void sendSlotCommand(int paramInt)
    {
        int i1 = slotAt(selectedRow, selectedColumn);
        if (itemIds[i1] != -1)
        {
            byte b1 = owner;
            Packet localPacket = new Packet((byte)0);
            localPacket.write((int)getType());
            localPacket.write((int)b1);
            localPacket.write(positions[i1]);
            localPacket.writeInt(itemIds[i1]);
            SocketClient.getInstance().sendCommand(paramInt, localPacket);
            GameView.lockInput();
        }
    }
    
    /**
     * Lists the amounts 1..max as "k/max" and starts at the first. A maximum of 1 or less,
     * including the -1 of a cleared slot, skips the choice and sends amount 1 at once through
     * sendMenuCommand.
     */
    private void openAmountPicker(int paramInt)
    {
        this.choosingAmount = true;
        this.amountIndex = 0;
        this.amountLabels.clear();
        for (int i1 = 1; i1 <= paramInt; i1++) {
            this.amountLabels.add(new StringBuilder(String.valueOf(i1)).append("/").append(paramInt).toString());
        }
        this.amountChosen = false;
        if (paramInt <= 1) {
            sendMenuCommand();
        }
        PageTextWidget localPageTextWidget = GameContext.getInstance().getCurrentScreen().getBottomBar();
        if (localPageTextWidget != null) {
            localPageTextWidget.setLeftLabel("确定");
        }
    }
    
    /**
     * Returns the id of the item selected in list 7 on screen 28.
     */
    public static int getLocalPlayerId()
    {
        return ((ItemList)GameContext.getInstance().getScreen(28).findChildById(7)).getSelectedItem().id;
    }
    
    /**
     * Puts the bottom bar title back to the screen's normal label. Screens other than 9, 85 and
     * 207 keep the current title.
     */
    public final void endChoosing()
    {
        this.choosingAmount = false;
        PageTextWidget localPageTextWidget = GameContext.getInstance().getCurrentScreen().getBottomBar();
        if (localPageTextWidget != null) {
            switch (this.screen.screenId)
            {
            case 9: 
                localPageTextWidget.setLeftLabel("操作");
                break;
            case 85: 
            case 207: 
                localPageTextWidget.setLeftLabel("菜单");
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
            int i1 = selectedRow - 1;
            if (i1 < 0) {
                return;
            }
            selectedRow = i1;
            // Scrolling follows the cursor so the selected row stays within the cursorCol visible
            // rows. With 3 visible rows and scrollRow 0, stepping down to row 3 makes scrollRow 1.
            if (selectedRow < this.scrollRow) {
                this.scrollRow -= 1;
            }
        }
        else if (consumeKey(13))
        {
            int i1 = selectedRow + 1;
            if (i1 >= this.rowCount) {
                return;
            }
            // Downward and rightward steps refuse padding cells, which keeps the cursor on a real
            // slot.
            if (this.grid[i1][selectedColumn] == -1) {
                return;
            }
            selectedRow = i1;
            if (selectedRow >= this.scrollRow + this.cursorCol) {
                this.scrollRow += 1;
            }
        }
        else if (consumeKey(10))
        {
            int i1 = selectedColumn - 1;
            if (i1 < 0) {
                return;
            }
            selectedColumn = i1;
        }
        else if (consumeKey(12))
        {
            int i1 = selectedColumn + 1;
            if (i1 >= this.cursorRow) {
                return;
            }
            if (this.grid[selectedRow][i1] == -1) {
                return;
            }
            selectedColumn = i1;
        }
        // Confirm sends the move: owner, the origin slot's position, then the target slot index,
        // which may be an empty slot. Cancel (18) drops the move without sending anything.
        if ((consumeKey(14)) || (consumeKey(17)))
        {
            Packet localPacket = new Packet((byte)0);
            int i1 = slotAt(this.moveFromRow, this.moveFromColumn);
            int i2 = slotAt(selectedRow, selectedColumn);
            short s1 = positions[i1];
            localPacket.write(owner);
            localPacket.write(s1);
            localPacket.writeIndex(i2);
            SocketClient.getInstance().sendCommand(393220, localPacket);
            localPacket.release();
            moving = false;
        }
        else if (consumeKey(18))
        {
            this.moving = false;
        }
    }
    
    public final void clearAllSlots()
    {
        for (int i1 = 0; i1 < slotCount; i1++) {
            clearSlot((short)i1);
        }
    }
    
    /**
     * Focuses the board with the cursor on the top-left cell; scrollRow is not reset.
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
     * must be below the grid length and the column below cursorRow. Pass the result through
     * isEmptySlot before indexing the per-slot arrays with it.
     */
    public final int slotAt(int paramInt1, int paramInt2)
    {
        return grid[paramInt1][paramInt2];
    }
    
    @Override
    public final void handleKeys()
    {
        if (moving)
        {
            moveCursor();
        }
        else if (choosingAmount)
        {
            // Left and right step through the amounts and wrap around at both ends.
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
                int i1 = selectedRow - 1;
                if (i1 < 0)
                {
                    moveFocus(this.screen);
                    return;
                }
                selectedRow = i1;
                if (selectedRow < this.scrollRow) {
                    this.scrollRow -= 1;
                }
                loadTooltip();
                updateInfoText();
            }
            else if (consumeKey(13))
            {
                int i1 = selectedRow + 1;
                if (i1 >= this.rowCount)
                {
                    moveFocus(this.screen);
                    return;
                }
                if (this.grid[i1][selectedColumn] == -1)
                {
                    moveFocus(this.screen);
                    return;
                }
                selectedRow = i1;
                if (selectedRow >= this.scrollRow + this.cursorCol) {
                    this.scrollRow += 1;
                }
                loadTooltip();
                updateInfoText();
            }
            else if (consumeKey(10))
            {
                int i1 = selectedColumn - 1;
                if (i1 < 0)
                {
                    moveFocus(this.screen);
                    return;
                }
                selectedColumn = i1;
                loadTooltip();
                updateInfoText();
            }
            else if (consumeKey(12))
            {
                int i1 = selectedColumn + 1;
                if (i1 >= this.cursorRow)
                {
                    moveFocus(this.screen);
                    return;
                }
                if (this.grid[selectedRow][i1] == -1)
                {
                    moveFocus(this.screen);
                    return;
                }
                selectedColumn = i1;
                loadTooltip();
                updateInfoText();
            }
            // Confirm (14 or 17) opens this screen's menu or acts on the slot. Key 0 runs the
            // screen's direct action without a menu.
            if ((consumeKey(14)) || (consumeKey(17))) {
                onConfirm();
            } else if (consumeKey(0)) {
                switch (this.screen.screenId)
                {
                case 0: 
                case 17: 
                case 55: 
                {
                    int i1 = slotAt(selectedRow, selectedColumn);
                    if (isEmptySlot(i1)) {
                        break;
                    }
                    Packet localPacket = new Packet((byte)0);
                    localPacket.write((int)getType());
                    localPacket.write(owner);
                    localPacket.write(positions[i1]);
                    SocketClient.getInstance().sendCommand(393229, localPacket);
                    GameView.lockInput();
                    break;
                }
                case 9: 
                {
                    byte b1 = (byte)getType();
                    switch (b1)
                    {
                    case 17: 
                        int i1 = slotAt(selectedRow, selectedColumn);
                        Packet localPacket = new Packet((byte)0);
                        // Sends the current target's id, then the command, the owner and the slot
                        // index.
                        localPacket.writeInt(ObjectManager.currentTarget.entityId);
                        localPacket.write(b1);
                        localPacket.write(owner);
                        localPacket.writeIndex(i1);
                        SocketClient.getInstance().sendCommand(786437, localPacket);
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
                    int i1 = slotAt(selectedRow, selectedColumn);
                    if (isEmptySlot(i1)) {
                        break;
                    }
                    Packet localPacket = new Packet((byte)0);
                    // Asks to take back the pack item, using the origin recorded when it was put
                    // in.
                    localPacket.write(packOwners[i1]);
                    localPacket.write(packPositions[i1]);
                    SocketClient.getInstance().sendCommand(589844, localPacket);
                    GameView.lockInput();
                    break;
                }
                case 31: 
                {
                    int i1 = slotAt(selectedRow, selectedColumn);
                    if (isEmptySlot(i1)) {
                        break;
                    }
                    Packet localPacket = new Packet((byte)0);
                    localPacket.writeInt(getLocalPlayerId());
                    localPacket.writeIndex(i1);
                    SocketClient.getInstance().sendCommand(589837, localPacket);
                    GameView.lockInput();
                    break;
                }
                case 32: 
                {
                    int i1 = slotAt(selectedRow, selectedColumn);
                    Packet localPacket = new Packet((byte)0);
                    localPacket.write(positions[i1]);
                    SocketClient.getInstance().sendCommand(983052, localPacket);
                    GameView.lockInput();
                    break;
                }
                case 39: 
                {
                    int i1 = slotAt(selectedRow, selectedColumn);
                    if (isEmptySlot(i1)) {
                        break;
                    }
                    Packet localPacket = new Packet((byte)0);
                    localPacket.write((int)getType());
                    localPacket.writeIndex(i1);
                    SocketClient.getInstance().sendCommand(393240, localPacket);
                    GameView.lockInput();
                    break;
                }
                case 45: 
                    SocketClient.getInstance().sendCommand(1441801);
                    GameView.lockInput();
                    break;
                case 52: 
                {
                    int i1 = slotAt(selectedRow, selectedColumn);
                    switch (getType())
                    {
                    case 93: 
                        if (!isEmptySlot(i1))
                        {
                            SocketClient.getInstance().sendCommand(1638419);
                            GameView.lockInput();
                        }
                        break;
                    case 143: 
                        if (!isEmptySlot(i1))
                        {
                            Packet localPacket = new Packet((byte)0);
                            localPacket.writeInt(itemIds[i1]);
                            SocketClient.getInstance().sendCommand(1638418, localPacket);
                            GameView.lockInput();
                        }
                        break;
                    }
                    break;
                }
                case 53: 
                {
                    int i1 = slotAt(selectedRow, selectedColumn);
                    switch (getType())
                    {
                    case 147: 
                        if (!isEmptySlot(i1))
                        {
                            Packet localPacket = new Packet((byte)0);
                            localPacket.writeInt(itemIds[i1]);
                            SocketClient.getInstance().sendCommand(1638418, localPacket);
                            GameView.lockInput();
                        }
                        break;
                    }
                    break;
                }
                case 104: 
                {
                    Packet localPacket = new Packet((byte)0);
                    int i1 = slotAt(selectedRow, selectedColumn);
                    switch (getType())
                    {
                    case 216: 
                        if (!isEmptySlot(i1))
                        {
                            localPacket.write(0);
                            localPacket.writeInt(itemIds[i1]);
                            SocketClient.getInstance().sendCommand(2031621, localPacket);
                            GameView.lockInput();
                        }
                        break;
                    case 217: 
                    case 218: 
                        if (!isEmptySlot(i1))
                        {
                            localPacket.write(1);
                            localPacket.writeInt(itemIds[i1]);
                            SocketClient.getInstance().sendCommand(2031621, localPacket);
                            GameView.lockInput();
                        }
                        break;
                    }
                    break;
                }
                case 210: 
                {
                    int i1 = slotAt(selectedRow, selectedColumn);
                    if (isEmptySlot(i1)) {
                        break;
                    }
                    Packet localPacket = new Packet((byte)0);
                    localPacket.writeInt(itemIds[i1]);
                    SocketClient.getInstance().sendCommand(1048598, localPacket);
                    GameView.lockInput();
                    break;
                }
                }
            }
            else if (consumeKey(16)) {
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
    
    @Override
    public final void paint(CanvasPainter paramGraphics)
    {
        if (visible) {
            if (moving)
            {
                drawSlots(paramGraphics);
                if (moving)
                {
                    int i1 = posX + this.moveFromColumn * (50 + cellSize);
                    int i2 = posY + (this.moveFromRow - this.scrollRow) * (50 + rowGap);
                    int i3 = posX + this.selectedColumn * (50 + cellSize);
                    int i4 = posY + (this.selectedRow - this.scrollRow) * (50 + rowGap);
                    int i5 = i1 - 3;
                    int i6 = i2 - 3;
                    int i7 = i3 - 3;
                    int i8 = i4 - 3;
                    // The origin frame is drawn only while its row is not scrolled above the grid.
                    if (i2 >= posY) {
                        ItemPanel.drawFocusFrame(paramGraphics, i5, i6, 56, 56);
                    }
                    // The target cell gets a double green (0x00FF00) outline.
                    paramGraphics.setColor(65280);
                    paramGraphics.strokeRect(i7, i8, 55, 55);
                    paramGraphics.strokeRect(i7 - 1, i8 - 1, 57, 57);
                }
            }
            else
            {
                int i1 = posX + width + 2;
                int i2 = posY;
                // The scroll position passed is selectedRow * pitch - cellSize, matching the range
                // set in resetScroll.
                renderer.drawScrollBar(paramGraphics, i1, i2, selectedRow * (50 + cellSize) - cellSize);
                // Only a board with command 174 draws the two row buttons; handleScrollButtons
                // hit-tests the same spots.
                if (getType() == 174)
                {
                    Image localImage = ImageAssets.panel1;
                    if (focused) {
                        localImage = ImageAssets.panel2;
                    }
                    int i5 = localImage.getWidth();
                    int i6 = localImage.getHeight();
                    DialogHelper.drawFrame(paramGraphics, localImage, i1 + 20, i2, 0, 0);
                    DialogHelper.drawFrame(paramGraphics, localImage, i1 + 20, i2 + 70, 0, 0);
                    int i7 = GameView.resources.getStringWidth("上一行");
                    // Shift binds looser than minus, so this is (frameWidth - textWidth) / 2. Both
                    // labels are centred using the width of the first one.
                    paramGraphics.drawText("上一行", i1 + 20 + (i5 - i7 >> 1), (i6 - GameView.serverCode >> 1) + i2, 0);
                    paramGraphics.drawText("下一行", (i5 - i7 >> 1) + (i1 + 20), i2 + 70 + (i6 - GameView.serverCode >> 1), 0);
                }
                drawSlots(paramGraphics);
                // Four nested outlines, each 1 pixel further out than the last.
                if (highlight)
                {
                    paramGraphics.setColor(1090063);
                    paramGraphics.strokeRect(posX, posY, width - 1, height - 1);
                    paramGraphics.strokeRect(posX - 1, posY - 1, width + 2 - 1, height + 2 - 1);
                    paramGraphics.strokeRect(posX - 2, posY - 2, width + 4 - 1, height + 4 - 1);
                    paramGraphics.strokeRect(posX - 3, posY - 3, width + 6 - 1, height + 6 - 1);
                }
                if (isFocused()) {
                    ItemPanel.drawFocusFrame(paramGraphics, posX + selectedColumn * (50 + cellSize) - 3, posY + (this.selectedRow - this.scrollRow) * (50 + rowGap) - 3, 56, 56);
                }
            }
        }
    }
    
    @Override
    public final void onFocusLost(BaseSprite paramSprite)
    {
        // Aligns the cursor of a neighbouring board when it is added. Command 8 takes the same row
        // at its last column, 9 the same row at column 0, 174 the same column at its last row, and
        // 175 the same column with its row unchanged. The tooltip is then reloaded.
        switch (paramSprite.getType())
        {
        case 8: 
        {
            BoardScreen localBoardScreen = (BoardScreen)paramSprite;
            localBoardScreen.selectedRow = selectedRow;
            localBoardScreen.selectedColumn = localBoardScreen.cursorRow - 1;
            localBoardScreen.loadTooltip();
            break;
        }
        case 9: 
        {
            BoardScreen localBoardScreen = (BoardScreen)paramSprite;
            localBoardScreen.selectedRow = selectedRow;
            localBoardScreen.selectedColumn = 0;
            localBoardScreen.loadTooltip();
            break;
        }
        case 173: 
            ((GuildPanel)GameContext.getInstance().getScreen(85).findChildById(176)).setText(" ");
            break;
        case 174: 
        {
            BoardScreen localBoardScreen = (BoardScreen)paramSprite;
            localBoardScreen.selectedColumn = selectedColumn;
            localBoardScreen.selectedRow = localBoardScreen.rowCount - 1;
            localBoardScreen.loadTooltip();
            break;
        }
        case 175: 
        {
            BoardScreen localBoardScreen = (BoardScreen)paramSprite;
            localBoardScreen.selectedColumn = selectedColumn;
            localBoardScreen.loadTooltip();
            break;
        }
        }
    }
    
    public final void setCaption(String paramString)
    {
        caption = paramString;
    }
    
    @Override
    public final void setFocused(boolean paramBoolean, NoviceScreen paramScreen)
    {
        super.setFocused(paramBoolean, paramScreen);
    }
    
    /**
     * A -1 index (a padding cell) counts as empty and is tested first, so itemIds is never indexed
     * with -1. Otherwise an itemIds entry of -1 is the only mark of emptiness, as set by
     * clearSlot.
     */
    public final boolean isEmptySlot(int paramInt)
    {
        if (paramInt == -1) {
            return true;
        }
        return itemIds[paramInt] == -1;
    }
    
    public final void resetScroll()
    {
        // The scroll range covers every row but the first: 5 rows at cellSize 4 give 4 * 54 - 4 =
        // 212.
        renderer.setScrollRange(50, height, (rowCount - 1) * (50 + cellSize) - cellSize);
    }
    
    public final void setOwner(byte paramByte)
    {
        owner = paramByte;
    }
    
    public final void setSelectedRow(int paramInt)
    {
        selectedRow = paramInt;
    }
    
    @Override
    public final void paintMenu(CanvasPainter paramGraphics)
    {
        menu.draw(paramGraphics);
    }
    
    public final void setBusy(boolean paramBoolean)
    {
        focused = paramBoolean;
    }
    
    /**
     * The tooltip is cleared for empty slots and for slots with no description. Text wider than
     * half the screen is laid out again at half the screen width.
     */
    public final void loadTooltip()
    {
        int i1 = slotAt(selectedRow, selectedColumn);
        if (isEmptySlot(i1))
        {
            tooltip = null;
        }
        else
        {
            String str = descriptions[i1];
            if (str == null)
            {
                tooltip = null;
            }
            else
            {
                TextLayout.getInstance().load(str);
                tooltip = TextLayout.getInstance().measure();
                if (tooltip.getWidth() > GameView.screenWidth >> 1) {
                    tooltip = TextLayout.getInstance().measureLines(GameView.screenWidth >> 1);
                }
            }
        }
    }
    
    @Override
    public final void paintOverlay(CanvasPainter paramGraphics)
    {
        int i1;
        int i2;
        int i3;
        int i4;
        String str;
        if (this.choosingAmount)
        {
            i1 = GameView.screenWidth >> 1;
            i2 = GameView.screenHeight / 6;
            // The amount panel is half the screen wide and a sixth high, centred: on a 480-wide
            // screen it is 240 wide at x 120.
            i3 = GameView.screenWidth - i1 >> 1;
            i4 = GameView.screenHeight - i2 >> 1;
            ItemPanel.drawFrame(paramGraphics, 4, i3, i4, i1, i2);
            int i5 = i3 + (i1 >> 1);
            int i6 = i4 + (i2 >> 1);
            DialogHelper.prepare(paramGraphics);
            this.renderer.setPaging(0, true);
            this.renderer.drawArrows(paramGraphics, 3, i5, i6, i1 - 30);
            str = (String)this.amountLabels.get(this.amountIndex);
            paramGraphics.setColor(16777215);
            paramGraphics.drawText(str, i5, i6 - (GameView.serverCode >> 1), 17);
        }
        else if ((isFocused()) && (this.tooltip != null))
        {
            i1 = this.posX + this.selectedColumn * (50 + cellSize) + 25;
            i2 = this.posY + (selectedRow - this.scrollRow) * (50 + rowGap) + 25;
            IconSprite localTextSprite = this.tooltip;
            i3 = localTextSprite.getWidth() + 30;
            i4 = localTextSprite.getHeight() + 8;
            // For cells in the left half the tooltip goes to their right, clamped to the right
            // screen edge. For the others it goes to their left, clamped at 0.
            if (i1 < GameView.screenWidth >> 1)
            {
                i1 += 10;
                if (i1 + i3 >= GameView.screenWidth) {
                    i1 = GameView.screenWidth - i3;
                }
            }
            else
            {
                i1 = i1 - i3 - 10;
                if (i1 <= 0) {
                    i1 = 0;
                }
            }
            // Above the middle less 30 pixels, the tooltip goes below the cell; otherwise it goes
            // above it.
            if (i2 < (GameView.screenHeight >> 1) - 30) {
                i2 += 10;
            } else {
                i2 = i2 - i4 - 10;
            }
            ItemPanel.drawFrame(paramGraphics, 4, i1, i2, i3, i4);
            localTextSprite.setX(i1 + 15);
            localTextSprite.setY(i2 + 4);
            localTextSprite.draw(paramGraphics);
        }
    }
    
    /**
     * Reallocates every per-slot array at the new size and clears it, so all slot data is lost and
     * callers refill afterwards. The column count drops to the slot count when there are fewer
     * slots than the width given at construction; otherwise it goes back to that width. The count
     * must be above zero: zero makes cursorRow 0, and the modulo below then throws
     * ArithmeticException.
     */
    public final void setSlotCount(short paramShort)
    {
        slotCount = paramShort;
        itemIds = new int[paramShort];
        iconIds = new int[paramShort];
        descriptions = new String[paramShort];
        underlayIcons = new byte[paramShort];
        counts = new byte[paramShort];
        maxAmounts = new byte[paramShort];
        borderColors = new int[paramShort];
        tags = new byte[paramShort];
        marks = new boolean[paramShort];
        cooldowns = new int[paramShort];
        activeFlags = new boolean[paramShort];
        sourceTypes = new byte[paramShort];
        sourceIndexes = new short[paramShort];
        cooldownTotals = new int[paramShort];
        names = new String[paramShort];
        details = new String[paramShort];
        positions = new short[paramShort];
        infoTexts = new String[paramShort];
        clearAllSlots();
        if (paramShort < initialColumns) {
            cursorRow = paramShort;
        } else {
            cursorRow = initialColumns;
        }
        // The row count is the slot count divided by the columns, rounded up: 10 slots over 4
        // columns give 3 rows.
        if (paramShort % cursorRow == 0) {
            rowCount = ((short)(paramShort / cursorRow));
        } else {
            rowCount = ((short)(paramShort / cursorRow + 1));
        }
        // The grid always has at least cursorCol rows, so the drawing and touch loops over the
        // visible rows stay inside it. With 10 slots, 4 columns and 5 visible rows this builds a
        // 5x4 grid whose last 10 cells are -1.
        if (rowCount <= cursorCol) {
            buildGrid(cursorCol, cursorRow, paramShort);
        } else {
            buildGrid(rowCount, cursorRow, paramShort);
        }
    }
    
    public final void setHighlight(boolean paramBoolean)
    {
        highlight = paramBoolean;
    }
    
    public final short getSlotCount()
    {
        return slotCount;
    }
    
    /**
     * Resets one slot to the empty state: -1 for numbers, null for texts and false for flags. An
     * itemIds entry of -1 is what isEmptySlot tests.
     */
    public final void clearSlot(short paramShort)
    {
        itemIds[paramShort] = -1;
        iconIds[paramShort] = -1;
        descriptions[paramShort] = null;
        underlayIcons[paramShort] = -1;
        counts[paramShort] = -1;
        maxAmounts[paramShort] = -1;
        borderColors[paramShort] = -1;
        tags[paramShort] = -1;
        marks[paramShort] = false;
        cooldowns[paramShort] = -1;
        activeFlags[paramShort] = false;
        sourceTypes[paramShort] = -1;
        sourceIndexes[paramShort] = -1;
        cooldownTotals[paramShort] = -1;
        names[paramShort] = null;
        details[paramShort] = null;
        positions[paramShort] = -1;
        infoTexts[paramShort] = null;
    }
    
    public final void setPhase(short paramShort)
    {
        phase = paramShort;
    }
    
    @Override
    protected final boolean isMenuOpen()
    {
        return menu.isOpen();
    }
    
    /**
     * Menu keys: confirm picks the selected entry and 18 closes the menu.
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
    
    @Override
    public final void tick()
    {
        // Counts each running cooldown down by one per tick and stops at 0. Cleared slots hold -1
        // and are left as they are.
        for (int i4 = 0; i4 < slotCount; i4++)
        {
            int i1 = cooldowns[i4];
            if (i1 > 0)
            {
                i1--;
                cooldowns[i4] = i1;
            }
        }
    }
    
    @Override
    protected final void handleTouch()
    {
        if (GameView.isMenuButtonHit()) {
            onConfirm();
        } else {
            handleScrollButtons();
            handleSlotTouch();
            handleScrollButtons();
        }
    }
    
    /**
     * Touch handling for the menu: a tap on the selected entry picks it, and the right button
     * becomes cancel (18).
     */
    @Override
    protected final void handleMenuTouch()
    {
        if (menu.isSelectedTouched()) {
            onMenuSelected();
        } else if (GameView.isRightButtonHit()) {
            GameView.pressKey(18);
        } else {
            menu.handleTouch();
        }
    }
    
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
     * Records the current cell as the move origin; the next confirm in moveCursor sends the move
     * from there.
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
