/*
 * Builds UI screens from a binary stream and then fills their controls with data. readScreen reads
 * a screen id, the screen size and a sequence of control records. Each record is built according
 * to its type byte, positioned through readPosition, and followed by focus links and flags. When
 * an id is read from the stream, readScreen then calls loadLayout(Packet, NoviceScreen). That
 * method reads pairs of control index and data type, and then reads each control's content
 * according to the control's class and that data type. The String-path loadLayout assembles such a
 * packet from bundled resources. Every reader consumes fields in the writer's exact order, so one
 * missing or extra read shifts every later field.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.Frame;
import com.galmelix.markup.Packet;
import com.galmelix.markup.Painter;
import com.galmelix.net.handler.ItemListHandler;
import com.galmelix.dispatch.EffectLoader;
import com.galmelix.view.sprite.Entity;
import com.galmelix.view.actor.IconSet;
import com.galmelix.view.sprite.ObjectManager;
import com.galmelix.view.sprite.UnitActor;
import com.galmelix.view.canvas.GameView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class LayoutLoader
{
  public static Packet dataReader;
  /**
   * Created by the first getInstance call and then reused, so the option tables and flags below
   * keep their state between screens.
   */
  private static LayoutLoader instance = null;

  private String helpText = "</#0xff0000>/dkl\n第三方的看了开放的撒旦发\n第三方的看了开放的撒旦发na\nds\n\n第三方的看了</#0x00ff00>开放\n的撒旦发kljfdsklnf\nsdknlsdffsd三打三防\n第三方的看\n第三方的看了开放的撒旦发了开放的撒旦发\n送科技看见\n对方";

  /**
   * Each row has a label cell and a status cell. For data type 168, applyListUpdate clears every
   * status cell and marks only the row whose index equals HudController.getQuality(). This table
   * is static, so the marker is shared beyond this instance.
   */
  private static String[][] levelModes = {
    { "</#00FF00>高级模式", "" }, 
    { "</#FFFF00>中级模式", "" }, 
    { "</#FF0000>低级模式", "" } };

  /**
   * Holds the tip for each levelModes row, matched by index. addOptionRows reads hints[n] for
   * every row, so this array needs at least as many entries as levelModes.
   */
  private String[] levelDescs = { "获得最佳游戏体验，</#00FF00>流量正常", "关闭其他玩家动作，</#FFFF00>节省流量消耗", "不显示其他玩家，</#FF0000>流量消耗极低" };

  /**
   * Status cells are rewritten for data type 172; the row whose index equals
   * HudController.getBattleMode() gets the current marker.
   */
  private String[][] battleModes = { 
    { "自由模式", "" }, 
    { "任务模式", "" }, 
    { "PK模式", "" } };

  /**
   * Holds the tip for each battleModes row, matched by index and shown through addOptionRows.
   */
  private String[] targetHints = { "自动选择离你最近的目标。", "自动选择离你最近的怪物或NPC。", "自动选择离你最近的敌对玩家。" };

  /**
   * Status cells are rewritten for data type 209; the row whose index equals GameView.getNetType()
   * is marked.
   */
  private String[][] connectModes = { {
    "移动梦网", "" }, { "GPRS", "" } };

  /**
   * Holds the tip for each connectModes row, matched by index; it needs one entry per connection
   * row.
   */
  private String[] connectHints = { "使用移动梦网连接方式进入游戏，适用于</#0x00ff00>移动梦网</#0xffffff>模式。", "使用GPRS连接方式进入游戏。适用于</#0x00ff00>GPRS</#0xffffff>模式。" };

  /**
   * fillRefuseRows rebuilds the second column from refuseFlags each time it runs. The initial text
   * is the same text that fillRefuseRows writes for flag 0.
   */
  private String[][] refuseOptions = { 
    { "拒绝组队", "</#ff0000>关闭" }, 
    { "拒绝交易", "</#ff0000>关闭" }, 
    { "拒绝申请入帮", "</#ff0000>关闭" } };
  /**
   * Holds one flag per refuseOptions row. A value of 1 writes the enabled text and 0 writes the
   * disabled text; any other value leaves the previous text. Each flag is also copied into its
   * row's objectId.
   */
  public byte[] refuseFlags = new byte[3];

  /**
   * fillChatRows rewrites the status column from chatFlags. The initial text is the same text
   * written for flag 1.
   */
  private String[][] chatChannels = { 
    { "队伍聊天", "</#00ff00>开启" }, 
    { "帮会聊天", "</#00ff00>开启" }, 
    { "联盟聊天", "</#00ff00>开启" },
    { "区域聊天", "</#00ff00>开启" }, 
    { "世界聊天", "</#00ff00>开启" } };
  /**
   * Holds one flag per chatChannels row and starts with every channel at 1. fillChatRows copies
   * each flag into its row's objectId.
   */
  public int[] chatFlags = { 1, 1, 1, 1, 1 };

  // Builds the player's painter placed on top of the mount painter.
  private static Painter buildMountedPainter(UnitActor actor, int action)
  {
    // The caller sets this result's action afterwards, as showPlayer does with player.speed.
    Painter mounted = new Painter();
    new Painter();
    Painter body = actor.getMainPainter();
    // The rider is a separate Painter object, so setting its action, looping and playing state
    // does not touch the actor's main painter object.
    Painter rider = new Painter();
    rider.load(body.getFrameData(), body.getImageData());
    rider.setAction(action);
    rider.setLooping(false);
    rider.setPlaying(true);

    Painter mount = actor.getMountPainter();
    mounted.load(mount.getFrameData(), mount.getImageData());
    // Attaches with the same value, 100, that readGroupData uses when it stacks a body painter on
    // a mount painter.
    mounted.attach(100, rider);
    return mounted;
  }

  private static ChatInput readTextObject(Packet packet, NoviceScreen screen, byte index)
  {
    // Reads and discards a leading byte; it must still be consumed so that the position fields
    // line up.
    packet.readByte();
    short[] position = readPosition(packet, screen);
    short x = position[0];
    short y = position[1];
    short width = packet.readShort();
    short height = packet.readShort();
    ChatInput input = new ChatInput(index, x, y, width, height, screen);
    // The tab count is an int here. readPackObject reads its tab count as a short.
    int count = packet.readInt();
    input.tabNames = new String[count];
    for (int n = 0; n < count; n++) {
      input.tabNames[n] = packet.readString();
    }
    // Reads and discards four trailing shorts, so that the next control record starts at the right
    // byte.
    packet.readShort();
    packet.readShort();
    packet.readShort();
    packet.readShort();
    // rebuild runs only after tabNames is filled.
    input.rebuild();
    return input;
  }

  private static ItemList readListObject(Packet packet, byte kind, NoviceScreen screen, byte index)
  {
    short[] position = readPosition(packet, screen);
    short x = position[0];
    short y = position[1];
    short width = packet.readShort();
    short height = packet.readShort();
    // Reads and discards one short placed between the size and the kind-specific fields.
    packet.readShort();
    ItemList list = new ItemList(index, x, y, width, height, screen, kind);
    // Only kind 3 lists carry column widths. readListItems and the option-row builders size their
    // cells from getItemSizes, and loadLayout sends only kind 3 lists to applyListUpdate.
    if (kind == 3) {
      byte count = packet.readByte();
      short[] columns = new short[count];
      for (int n = 0; n < count; n++) {
        columns[n] = packet.readShort();
      }
      list.setItemSizes(columns);
    }
    return list;
  }

  public static LayoutLoader getInstance()
  {
    if (instance == null) {
      instance = new LayoutLoader();
    }
    return instance;
  }

  /**
   * Reads exactly panel.slotCount packs. Each pack index comes from the stream, not from the loop
   * counter, so packs may arrive in any order. An index outside panel.slots throws, and
   * loadLayout's catch then stops the whole fill.
   */
  private static void readPacks(Packet packet) { BackpackGrid panel = ItemListHandler.getInstance().panel;
    int count = panel.slotCount;
    for (int n = 0; n < count; n++) {
      byte packIndex = packet.readByte();
      // These packs belong to the shared ItemListHandler panel, not to the on-screen grid;
      // loadLayout then copies them across with syncPacks.
      BoardScreen pack = panel.slots[packIndex];
      pack.setOwner(packIndex);
      readInventory(pack, packet);
    }
  }

  /**
   * Previews the player in an outfit sent in the stream. It starts from the player's own painter
   * data, swaps images group by group, then shows the body either standing alone or riding a
   * mount.
   */
  private static void readGroupData(Packet packet, PlayerStatusSprite sprite) {
    Painter body = new Painter();
    Painter mount = new Painter();
    body.load(ObjectManager.getPlayer().getMainPainter().getFrameData(), ObjectManager.getPlayer().getMainPainter().getImageData());

    // Each group has a slot byte, a part count and that many ints. IconSet turns the slot into
    // painter slots and the parts into image names. The names are preloaded before replaceImages,
    // so EffectLoader.imageCache holds them when the painter looks them up.
    byte groupCount = packet.readByte();
    for (int n = 0; n < groupCount; n++) {
      byte slot = packet.readByte();
      byte partCount = packet.readByte();
      int[] parts = new int[partCount];
      for (int m = 0; m < partCount; m++) {
        parts[m] = packet.readInt();
      }
      int[] slots = IconSet.getSlots(slot);
      String[] names = IconSet.toNames(parts);
      EffectLoader.preload(names);
      body.replaceImages(slots, EffectLoader.imageCache, names);
      body.setAction(0);
      body.setPlaying(true);
    }
    // false means no mount follows: the body is shown as it stands, and with no groups no action
    // was ever set. true means a stance byte, a mount id and a direction follow.
    if (!packet.readBoolean()) {
      sprite.balloon = body;
      sprite.visible = true;
    } else {
      // Stance 0 selects action 14 and stance 1 selects action 0. Any other value leaves whatever
      // action the group loop set last.
      switch (packet.readByte()) {
      case 0:
        body.setAction(14);
        break;
      case 1:
        body.setAction(0);
        break;
      default:
        break;
      }

      byte mountId = packet.readByte();
      byte direction = packet.readByte();
      Frame frame = EffectLoader.loadMountFrame(mountId);
      mount.load(frame.frameData, frame.imageData);
      mount.attach(100, body);
      // The mount's action is direction * 4 + 1, so direction 2 gives action 9. The mount-only
      // preview in loadLayout uses direction * 4 without the + 1.
      mount.setAction(direction * 4 + 1);
      mount.setPlaying(true);
      sprite.balloon = mount;
      sprite.visible = true;
    }
  }

  /**
   * Each row holds an id byte, a type int, a value int, a tip, an enabled flag, and then one
   * string per column. The number of column strings comes from the list's own item sizes, not from
   * the stream, so the list's columns must match what the writer sent.
   */
  public static void readListItems(Packet packet, ItemList list) { list.clearItems();
    byte count = packet.readByte();
    // The count is a signed byte, so 0 or a negative value hides the list. A non-zero count does
    // not set visible back to true.
    if (count > 0) {
      short rowHeight = list.getRowHeight();
      short[] columns = list.getItemSizes();
      for (int n = 0; n < count; n++) {
        byte id = packet.readByte();
        int type = packet.readInt();
        int value = packet.readInt();
        String tip = packet.readString();
        boolean enabled = packet.readBoolean();
        String[] texts = new String[columns.length];
        for (int m = 0; m < texts.length; m++) {
          texts[m] = packet.readString();
        }
        ListItem item = new ListItem(id, type);
        item.objectId = value;
        item.setTip(tip);
        item.setSize(rowHeight);
        item.margin = 40;
        item.enabled = enabled;
        item.setColumns(columns, texts);
        list.addItem(item);
      }
      // Selection always restarts at row 0 after a refill.
      list.setSelected(0);
      list.updateScroll();
      list.onFocusGained();
    } else {
      list.visible = false;
    }
  }

  /**
   * Entries name their slot explicitly, so every slot must be below the count set by setSlotCount.
   * Slots that are not listed stay cleared by clearAllSlots.
   */
  public static void readShopItems(Packet packet, BoardScreen board) {
    board.setSlotCount(packet.readShort());
    board.clearAllSlots();
    short count = packet.readShort();
    for (int n = 0; n < count; n++) {
      short slot = packet.readShort();
      board.itemIds[slot] = packet.readInt();
      board.descriptions[slot] = packet.readString();
      board.borderColors[slot] = packet.readInt();
      board.maxAmounts[slot] = packet.readByte();
      // The icon id is a short in this record and in readShopTab. The other store records read it
      // as an int.
      board.iconIds[slot] = packet.readShort();
      board.details[slot] = packet.readString();
      board.underlayIcons[slot] = packet.readByte();
      board.activeFlags[slot] = packet.readBoolean();
      board.sourceTypes[slot] = packet.readByte();
      board.sourceIndexes[slot] = packet.readShort();
      board.positions[slot] = slot;
    }

    // Unlike readShopTab, this reloads the tooltip whether or not the board is focused.
    board.loadTooltip();
  }

  /**
   * Data types 5 and 150 read lines from the stream. Types 59 to 62 read nothing and copy the
   * static TextList tables, adding each name with its id. Types 144 and 161 build amount choices
   * from a selected slot elsewhere, and type 173 reads names for a wrap-around carousel.
   */
  private static void readTextItems(Packet packet, short dataType, TextList list) {
    switch (dataType) {
    case 5: {
      byte count = packet.readByte();
      list.clearLines();
      for (int n = 0; n < count; n++) {
        list.addLine(packet.readString());
      }
      break;
    }
    case 59: {
      list.clearLines();
      String[] names = TextList.bodyNames;
      int[] ids = TextList.bodyIds;
      for (int n = 0; n < names.length; n++) {
        list.addLine(names[n]);
        list.addValue(ids[n]);
      }
      break;
    }
    case 60: {
      list.clearLines();
      String[] names = TextList.campNames;
      int[] ids = TextList.campIds;
      for (int n = 0; n < names.length; n++) {
        list.addLine(names[n]);
        list.addValue(ids[n]);
      }
      break;
    }
    case 61: {
      list.clearLines();
      String[] names = TextList.hairNames;
      int[] ids = TextList.hairIds;
      for (int n = 0; n < names.length; n++) {
        list.addLine(names[n]);
        list.addValue(ids[n]);
      }
      break;
    }
    case 62: {
      list.clearLines();
      String[] names = TextList.faceNames;
      int[] ids = TextList.faceIds;
      for (int n = 0; n < names.length; n++) {
        list.addLine(names[n]);
        list.addValue(ids[n]);
      }
      break;
    }
    case 150: {
      byte count = packet.readByte();
      list.clearLines();
      for (int n = 0; n < count; n++) {
        list.addLine(packet.readString());
      }
      // The selected index byte follows the lines; it is read only for data type 150.
      list.setSelectedIndex(packet.readByte());
      break;
    }
    case 144: {
      list.clearLines();
      // Looks up child 10 of screen 0, which must be a BackpackGrid with a selected slot. Its
      // lines run from 1 up to count - 1, so a count of 5 gives 1/5 to 4/5 and a count of 1 gives
      // no lines.
      BoardScreen pack = ((BackpackGrid) GameContext.getInstance().getScreen(0).findChildById(10)).selectedSlot;
      int slot = pack.slotAt(pack.selectedRow, pack.selectedColumn);
      byte count = pack.counts[slot];
      for (int n = 1; n < count; n++) {
        list.addLine(n + "/" + count);
      }
      break;
    }
    case 161: {
      list.clearLines();
      // Looks up child 17 of screen 9, which must be a BoardScreen. Its lines run from 1 to the
      // slot's maxAmounts inclusive, so a limit of 3 gives 1/3, 2/3 and 3/3.
      BoardScreen shop = (BoardScreen) GameContext.getInstance().getScreen(9).findChildById(17);
      int slot = shop.slotAt(shop.selectedRow, shop.selectedColumn);
      byte limit = shop.maxAmounts[slot];
      for (int n = 1; n <= limit; n++) {
        list.addLine(n + "/" + limit);
      }
      break;
    }
    case 173: {
      list.clearLines();
      byte count = packet.readByte();
      String[] names = new String[count];
      for (int n = 0; n < count; n++) {
        names[n] = packet.readString();
        // Reads a style byte after every name. Each call replaces the previous style, so only the
        // last one stays.
        list.setStyle(packet.readByte());
      }
      // Each line shows the previous, current and next entry, wrapping around.
      for (int n = 0; n < count; n++) {
        list.addLine("</#FACE8A>" + names[((n + count - 1) % count)] + "   </#FFF99D>" + names[n] + "   </#FACE8A>" + names[((n + 1) % count)]);
      }
      break;
    }
    default:
      break;
    }
  }

  /**
   * Fills kind 3 lists by data type. Some types read rows from the stream and others rebuild rows
   * from the singleton's option tables or from the live object list. Unlisted data types read
   * nothing.
   */
  private void applyListUpdate(Packet packet, short dataType, ItemList list)
  {
    switch (dataType) {
    case 7:
    case 142:
      readListItems(packet, list);
      // On these screen ids a page number and a page count follow the rows. Other screens send no
      // paging, so the screen id must agree with what the writer produced.
      switch (list.screen.screenId)
      {
      case 12:
      case 35:
      case 40:
      case 44:
      case 47:
      case 50:
      case 60:
      case 78:
      case 211:
        list.currentPage = packet.readShort();
        list.pageCount = packet.readShort();
        break;
      default:
        break;
      }

      break;
    case 225:
      // Built entirely from refuseFlags, with no packet data, and row 0 selected.
      fillRefuseRows(list, 0);
      break;
    case 194: {
      readListItems(packet, list);
      // Rows are followed by parallel primary and secondary text arrays, a footer, and paging.
      // Buttons with data types 139 to 141 later read these fields from child 194 of the same
      // screen.
      byte count = packet.readByte();
      list.primaryTexts = new String[count];
      list.secondaryTexts = new String[count];
      for (int n = 0; n < count; n++) {
        list.primaryTexts[n] = packet.readString();
        list.secondaryTexts[n] = packet.readString();
      }
      list.footerText = packet.readString();
      list.currentPage = packet.readShort();
      list.pageCount = packet.readShort();
      break;
    }
    case 221: {
      // Each row is two strings read from the stream. No hints are passed, so the rows have no
      // tips.
      String[][] rows = new String[packet.readByte()][2];
      for (int n = 0; n < rows.length; n++) {
        rows[n][0] = packet.readString();
        rows[n][1] = packet.readString();
      }
      addOptionRows(list, rows, null);
      break;
    }
    case 209: {
      int current = GameView.getNetType();
      // Every status cell is cleared first, so only the current connection type keeps the marker
      // after repeated visits.
      for (int n = 0; n < this.connectModes.length; n++) {
        this.connectModes[n][1] = "";
        if (n == current) {
          this.connectModes[n][1] = "</#00FF00>当前";
        }
      }
      addOptionRows(list, this.connectModes, this.connectHints);
      break;
    }
    case 172: {
      int current = HudController.getBattleMode();
      for (int n = 0; n < this.battleModes.length; n++) {
        this.battleModes[n][1] = "";
        if (n == current) {
          this.battleModes[n][1] = "</#00FF00>当前";
        }
      }
      addOptionRows(list, this.battleModes, this.targetHints);
      break;
    }
    case 169:
      // Built from chatFlags alone, with row 0 selected.
      fillChatRows(list, 0);
      break;
    case 168: {
      int current = HudController.getQuality();
      for (int n = 0; n < levelModes.length; n++) {
        levelModes[n][1] = "";
        if (n == current) {
          levelModes[n][1] = "</#00FF00>当前";
        }
      }
      addOptionRows(list, levelModes, this.levelDescs);
      break;
    }
    case 203: {
      readListItems(packet, list);
      // Three parallel string arrays follow the rows, then paging. Buttons with data types 200 to
      // 202 later read the first entry of each array from child 203.
      byte count = packet.readByte();
      list.values1 = new String[count];
      list.values2 = new String[count];
      list.values3 = new String[count];
      for (int n = 0; n < count; n++) {
        list.values1[n] = packet.readString();
        list.values2[n] = packet.readString();
        list.values3[n] = packet.readString();
      }

      list.currentPage = packet.readShort();
      list.pageCount = packet.readShort();
      break;
    }
    case 159: {
      // Counts entities of type 3 and then entities of type 7, rewinding the shared list before
      // each pass, so that the page count matches the two passes refreshList makes.
      ObjectManager.objectList.rewind();
      Entity character = ObjectManager.objectList.first();
      int count = 0;
      for (; character != null; 
        character = ObjectManager.objectList.next()) {
        if (character.type == 3) {
          count++;
        }
      }
      ObjectManager.objectList.rewind();
      for (character = ObjectManager.objectList.first(); character != null; 
        character = ObjectManager.objectList.next()) {
        if (character.type == 7) {
          count++;
        }
      }
      // Nine entries per page.
      list.pageCount = ((short)(count % 9 == 0 ? count / 9 : count / 9 + 1));
      // Uses list.currentPage as it already stands; this data type does not set the page.
      refreshList(list);
      break;
    }
    case 162:
      readListItems(packet, list);
      // Three label strings follow the rows and replace any earlier labels array.
      list.labels = new String[3];
      list.labels[0] = packet.readString();
      list.labels[1] = packet.readString();
      list.labels[2] = packet.readString();
      break;
    default:
      break;
    }
  }

  /**
   * Fills a BoardScreen by data type. Record layouts differ between types: some name each slot,
   * some fill slots 0 to count - 1 in order, and some resize or clear the board first.
   */
  private static void readStoreData(Packet packet, short dataType, BoardScreen board)
  {
    switch (dataType) {
    case 8:
    case 9: {
      // Data types 8, 9 and 16 all resize, clear, and then read full records with readStoreSlot.
      board.setSlotCount(packet.readShort());
      board.clearAllSlots();
      short count = packet.readShort();
      for (int n = 0; n < count; n++) {
        readStoreSlot(packet, board);
      }
      break;
    }
    case 16: {
      short capacity = packet.readShort();
      board.setSlotCount(capacity);
      board.clearAllSlots();
      short count = packet.readShort();
      for (int n = 0; n < count; n++) {
        readStoreSlot(packet, board);
      }
      break;
    }
    case 90: {
      // Fills slots 0 to count - 1 in order, with no slot index, no resize and no clear. The count
      // must therefore fit the board's current capacity, and slots past the count keep their old
      // contents. The field order differs from readStoreSlot.
      short count = packet.readShort();
      for (int n = 0; n < count; n++) {
        board.iconIds[n] = packet.readInt();
        board.itemIds[n] = packet.readInt();
        board.counts[n] = packet.readByte();
        board.borderColors[n] = packet.readInt();
        board.underlayIcons[n] = packet.readByte();
      }
      break;
    }
    case 216:
    case 217:
    case 218:
    case 219: {
      // Resizes but does not clear, so slots that are not listed keep whatever they held before.
      board.setSlotCount(packet.readShort());
      short count = packet.readShort();
      for (int n = 0; n < count; n++) {
        short slot = packet.readShort();
        board.iconIds[slot] = packet.readInt();
        board.counts[slot] = packet.readByte();
        board.itemIds[slot] = packet.readInt();
        board.descriptions[slot] = packet.readString();
      }
      break;
    }
    case 223: {
      short count = packet.readShort();
      // A count of 0 or less hides the board and reads nothing more.
      if (count <= 0) {
        board.visible = false;
      } else {
        board.visible = true;
        board.setSlotCount(count);
        for (int n = 0; n < count; n++) {
          board.itemIds[n] = packet.readInt();
          // An item id of -1 marks an empty entry with no further fields. Its other arrays keep
          // their old values.
          if (board.itemIds[n] != -1) {
            board.iconIds[n] = packet.readInt();
            board.names[n] = packet.readString();
          }
        }
      }
      break;
    }
    case 39:
    case 40:
    case 93:
    case 147:
    case 151: {
      // Updates only the listed slots, with no resize and no clear.
      short count = packet.readShort();
      for (int n = 0; n < count; n++) {
        short slot = packet.readShort();
        board.itemIds[slot] = packet.readInt();
        board.borderColors[slot] = packet.readInt();
        board.iconIds[slot] = packet.readInt();
        board.positions[slot] = slot;
        board.underlayIcons[slot] = packet.readByte();
      }
      break;
    }
    case 17:
      readShopTab(packet, board);
      break;
    case 128:
      // Overwrites only slot 0, with no count or slot index in the record.
      board.itemIds[0] = packet.readInt();
      board.iconIds[0] = packet.readInt();
      board.counts[0] = packet.readByte();
      board.borderColors[0] = packet.readInt();
      board.underlayIcons[0] = packet.readByte();

      break;
    case 152:
      readRewardStore(packet, board);
      break;
    case 205: {
      short count = packet.readShort();
      if (count <= 0) {
        board.visible = false;
      } else {
        board.visible = true;
        board.setSlotCount(count);
        for (int n = 0; n < count; n++) {
          // Here the item id is stored at loop index n, while the following fields go to the
          // explicit slot read after it. An id of -1 again means no further fields follow.
          board.itemIds[n] = packet.readInt();
          if (board.itemIds[n] != -1) {
            short slot = packet.readShort();
            board.borderColors[slot] = packet.readInt();
            board.iconIds[slot] = packet.readInt();
            board.positions[slot] = slot;
            board.underlayIcons[slot] = packet.readByte();
            board.descriptions[slot] = packet.readString();
          }
        }
      }
      break;
    }
    case 143: {
      short count = packet.readShort();
      if (count <= 0) {
        board.visible = false;
      } else {
        board.visible = true;
        board.setSlotCount(count);
        for (int n = 0; n < count; n++) {
          // Same shape as data type 223, with a border color and an underlay icon added for each
          // non-empty entry.
          board.itemIds[n] = packet.readInt();
          if (board.itemIds[n] != -1) {
            board.iconIds[n] = packet.readInt();
            board.names[n] = packet.readString();
            board.borderColors[n] = packet.readInt();
            board.underlayIcons[n] = packet.readByte();
          }
        }
      }
      break;
    }
    case 174:
    case 175:
      readShopItems(packet, board);
      break;
    default:
      break;
    }
  }

  /**
   * Previews the local player. Ride state 0 copies the main painter and stands it at action 0.
   * States 1 and 2 build a mounted painter whose rider uses action 14 or 0, and the mount's action
   * is set to player.speed. Any other ride state leaves a blank Painter.
   */
  public static void showPlayer(PlayerStatusSprite sprite)
  {
    UnitActor player = ObjectManager.getPlayer();
    Painter painter = new Painter();
    switch (player.getRideState()) {
    case 0: {
      Painter body = player.getMainPainter();
      painter.load(body.getFrameData(), body.getImageData());
      painter.setAction(0);
      break;
    }
    case 1:
      painter = buildMountedPainter(player, 14);
      painter.setAction(player.speed + 0);
      break;
    case 2:
      painter = buildMountedPainter(player, 0);
      painter.setAction(player.speed + 0);
      break;
    default:
      break;
    }

    // Every branch ends non-looping but playing, and the sprite is always made visible.
    painter.setLooping(false);
    painter.setPlaying(true);
    sprite.balloon = painter;
    sprite.visible = true;
  }

  public static void refreshList(ItemList list) {
    list.clearItems();
    // Pages count from 1. Page 2 gives offset 9, so objects at positions 9 to 17 fill rows 0 to 8.
    // Page 0 gives offset -9: the first match is already 9 past the offset, so nothing is added
    // and the list is hidden.
    int offset = (list.currentPage - 1) * 9;
    ObjectManager.objectList.rewind();
    Entity character = ObjectManager.objectList.first();
    int position = 0;
    boolean found = false;
    for (; character != null; 
      character = ObjectManager.objectList.next()) {
      if (character.type == 3) {
        if (position >= offset) {
          // The break ends only the current pass. If the page filled during the type 3 pass, the
          // position is already offset + 9, so the type 7 pass breaks on its first match.
          if (position - offset > 8) {
            break;
          }
          addPlayerEntry(list, character, position - offset);
          found = true;
        }

        position++;
      }

    }

    // Type 7 entities continue the same position counter, so they are listed after all type 3
    // entities across pages.
    ObjectManager.objectList.rewind();
    for (character = ObjectManager.objectList.first(); character != null; 
      character = ObjectManager.objectList.next()) {
      if (character.type == 7) {
        if (position >= offset) {
          if (position - offset > 8) {
            break;
          }
          addPlayerEntry(list, character, position - offset);
          found = true;
        }

        position++;
      }

    }

    // An empty page hides the list. A non-empty page does not set visible to true.
    if (!found) {
      list.visible = found;
    }
    list.setSelected(0);
    list.updateScroll();
    list.onFocusGained();
  }

  /**
   * The first column shows the name, prefixed by an icon markup that depends on the quest mark; a
   * mark outside 0 to 6 leaves the name empty. The second column shows character.info. Only two
   * texts exist, so the list must have at most two columns.
   */
  private static void addPlayerEntry(ItemList list, Entity character, int index)
  {
    short rowHeight = list.getRowHeight();
    short[] columns = list.getItemSizes();
    int id = character.entityId;
    String name = "";
    switch (character.getQuestMark()) {
    case 0:
      name = character.spriteName;
      break;
    case 1:
      name = "</&<10><19>107></#ffffff>" + character.spriteName;
      break;
    case 2:
      name = "</&<10><19>111></#ffffff>" + character.spriteName;
      break;
    case 3:
      name = "</&<10><19>109></#ffffff>" + character.spriteName;
      break;
    case 4:
      name = "</&<14><19>108></#ffffff>" + character.spriteName;
      break;
    case 5:
      name = "</&<14><19>112></#ffffff>" + character.spriteName;
      break;
    case 6:
      name = "</&<14><19>110></#ffffff>" + character.spriteName;
      break;
    default:
      break;
    }

    String[] texts = { name, character.info };
    // The row id is its index on the page. objectId keeps the entity id for whatever acts on the
    // selection.
    ListItem item = new ListItem(index, 0);
    item.objectId = id;
    item.setSize(rowHeight);
    item.margin = 40;
    item.enabled = true;
    int columnCount = columns.length;
    for (int m = 0; m < columnCount; m++) {
      ListItem cell = new ListItem(0, 0);
      String text = texts[m];
      cell.setSize(columns[m]);
      cell.margin = 40;
      cell.setText(text);
      item.addChild(cell);
    }
    list.addItem(item);
  }

  /**
   * Replaces all rows and, unlike readListItems, always makes the list visible. hints may be null;
   * otherwise it needs an entry for every row. Each row array must hold one text per column.
   */
  public static void addOptionRows(ItemList list, String[][] rows, String[] hints)
  {
    list.clearItems();
    list.visible = true;
    short rowHeight = list.getRowHeight();
    short[] columns = list.getItemSizes();
    int rowCount = rows.length;
    for (int n = 0; n < rowCount; n++) {
      ListItem item = new ListItem(0, 0);
      if (hints != null) {
        item.setTip(hints[n]);
      }
      item.enabled = true;
      item.setSize(rowHeight);
      item.margin = 40;
      item.setColumns(columns, rows[n]);
      list.addItem(item);
    }
    list.setSelected(0);
    list.updateScroll();
    list.onFocusGained();
  }

  /**
   * Copies every shared panel pack into the grid at the same index. storePacks copies in the
   * opposite direction. The grid must have at least panel.slotCount slots.
   */
  public static void syncPacks(BackpackGrid grid) {
    BackpackGrid panel = ItemListHandler.getInstance().panel;
    int count = panel.slotCount;
    for (int n = 0; n < count; n++) {
      BoardScreen source = panel.slots[n];
      copyBoard(grid.slots[n], source);
    }
  }

  /**
   * Writes into the grid's own packs, not the shared panel. Each item record is a short slot,
   * icon, item id, description and count, which is shorter than the record readStoreSlot reads.
   */
  private static void readPackData(BackpackGrid grid, Packet packet) {
    int count = grid.slotCount;
    for (int n = 0; n < count; n++) {
      byte packIndex = packet.readByte();
      BoardScreen pack = grid.slots[packIndex];
      pack.setOwner(packIndex);
      short itemCount = packet.readShort();

      // setPhase receives the item count before the slots are written.
      pack.setPhase(itemCount);
      for (int m = 0; m < itemCount; m++) {
        short slot = packet.readShort();
        pack.iconIds[slot] = packet.readInt();
        pack.itemIds[slot] = packet.readInt();
        pack.descriptions[slot] = packet.readString();
        pack.counts[slot] = packet.readByte();
      }
    }
  }

  public static void readInventory(BoardScreen board, Packet packet)
  {
    // Reads an item count, passes it to setPhase, and then reads that many full readStoreSlot
    // records.
    short count = packet.readShort();

    board.setPhase(count);
    for (int n = 0; n < count; n++)
      readStoreSlot(packet, board);
  }

  /**
   * Copies the owner, the capacity, and sixteen parallel slot arrays for indices below the source
   * capacity. marks and infoTexts are not copied. The target arrays must accept that many entries
   * after setSlotCount.
   */
  private static void copyBoard(BoardScreen target, BoardScreen source)
  {
    target.setOwner(source.getOwner());
    short capacity = source.getSlotCount();
    target.setSlotCount(capacity);
    for (int n = 0; n < capacity; n++) {
      target.itemIds[n] = source.itemIds[n];
      target.activeFlags[n] = source.activeFlags[n];
      target.underlayIcons[n] = source.underlayIcons[n];
      target.descriptions[n] = source.descriptions[n];
      target.borderColors[n] = source.borderColors[n];
      target.maxAmounts[n] = source.maxAmounts[n];
      target.counts[n] = source.counts[n];
      target.cooldownTotals[n] = source.cooldownTotals[n];
      target.iconIds[n] = source.iconIds[n];
      target.sourceTypes[n] = source.sourceTypes[n];
      target.sourceIndexes[n] = source.sourceIndexes[n];
      target.names[n] = source.names[n];
      target.details[n] = source.details[n];
      target.cooldowns[n] = source.cooldowns[n];
      target.tags[n] = source.tags[n];
      target.positions[n] = source.positions[n];
    }
  }

  /**
   * Holds the same id list that readScreen uses to pick the 800x480 design size; any change must
   * be made in both places.
   */
  public static boolean isWideScreen(int screenId)
  {
    switch (screenId) {
    case 0:
    case 1:
    case 5:
    case 6:
    case 7:
    case 8:
    case 12:
    case 13:
    case 14:
    case 15:
    case 17:
    case 20:
    case 21:
    case 22:
    case 27:
    case 29:
    case 30:
    case 33:
    case 34:
    case 35:
    case 36:
    case 37:
    case 38:
    case 39:
    case 40:
    case 41:
    case 42:
    case 44:
    case 47:
    case 48:
    case 50:
    case 55:
    case 56:
    case 57:
    case 62:
    case 65:
    case 68:
    case 74:
    case 76:
    case 79:
    case 83:
    case 84:
    case 85:
    case 89:
    case 91:
    case 92:
    case 95:
    case 98:
    case 104:
    case 105:
    case 203:
    case 204:
    case 205:
    case 207:
    case 211:
    case 225:
    case 226:
    case 227:
    case 228:
      return true;
    default:
      return false;
    }
  }

  /**
   * A type 8, kind 2 record: position, width, height, a short tab count, and one name per tab.
   */
  private static BackpackGrid readPackObject(Packet packet, NoviceScreen screen, byte index)
  {
    short[] position = readPosition(packet, screen);
    short x = position[0];
    short y = position[1];

    short width = packet.readShort();
    short height = packet.readShort();
    short tabCount = packet.readShort();
    String[] tabNames = new String[tabCount];
    for (int n = 0; n < tabCount; n++) {
      tabNames[n] = packet.readString();
    }
    return new BackpackGrid(index, x, y, tabCount, tabNames, width, height, screen);
  }

  /**
   * A full slot record of sixteen fields. Every field is read before an empty slot is cleared, so
   * the stream stays aligned even when the count is 0 or negative. Returns the slot index that was
   * read.
   */
  public static short readStoreSlot(Packet packet, BoardScreen board) { short slot = packet.readShort();
    board.itemIds[slot] = packet.readInt();
    board.iconIds[slot] = packet.readInt();
    board.descriptions[slot] = packet.readString();
    board.underlayIcons[slot] = packet.readByte();
    board.counts[slot] = packet.readByte();
    board.maxAmounts[slot] = packet.readByte();
    board.borderColors[slot] = packet.readInt();
    board.tags[slot] = packet.readByte();
    board.marks[slot] = packet.readBoolean();
    board.cooldowns[slot] = packet.readInt();
    board.activeFlags[slot] = packet.readBoolean();
    board.sourceTypes[slot] = packet.readByte();
    board.sourceIndexes[slot] = packet.readShort();
    board.cooldownTotals[slot] = packet.readInt();
    board.names[slot] = packet.readString();
    board.details[slot] = packet.readString();
    board.positions[slot] = slot;
    // A count of 0 or less clears the slot after the fields were stored, so an empty slot does not
    // keep the values just read.
    if (board.counts[slot] <= 0) {
      board.clearSlot(slot);
    }
    return slot;
  }

  /**
   * Copies each on-screen grid pack back into the shared panel; this is the reverse of syncPacks.
   */
  public static void storePacks(BackpackGrid grid) {
    BackpackGrid panel = ItemListHandler.getInstance().panel;
    int count = panel.slotCount;
    for (int n = 0; n < count; n++) {
      copyBoard(panel.slots[n], grid.slots[n]);
    }
  }

  /**
   * Returns true only for the listed screen ids.
   */
  public static boolean hidesBottomBar(int screenId) {
    switch (screenId) {
    case 4:
    case 13:
    case 14:
    case 65:
    case 80:
    case 82:
    case 84:
    case 86:
    case 87:
    case 88:
    case 89:
    case 90:
    case 91:
    case 92:
    case 93:
    case 94:
    case 96:
    case 97:
    case 102:
      return true;
    }

    return false;
  }

  private static void readNpcGroup(Packet packet, PlayerStatusSprite sprite) {
    // The visibility flag comes first. When it is false nothing else is read and the previous
    // balloon stays assigned.
    sprite.visible = packet.readBoolean();
    if (sprite.visible) {
      byte frameId = packet.readByte();
      Painter painter = new Painter();
      // Starts from the frame for frameId rather than from the player's painter as readGroupData
      // does, then swaps images by the same group record.
      Frame frame = EffectLoader.loadFrame(frameId);
      painter.load(frame.frameData, frame.imageData);
      byte groupCount = packet.readByte();
      for (int n = 0; n < groupCount; n++) {
        byte slot = packet.readByte();
        byte partCount = packet.readByte();
        int[] parts = new int[partCount];
        for (int m = 0; m < partCount; m++) {
          parts[m] = packet.readInt();
        }
        int[] slots = IconSet.getSlots(slot);
        String[] names = IconSet.toNames(parts);

        EffectLoader.preload(names);
        painter.replaceImages(slots, EffectLoader.imageCache, names);
      }
      painter.setAction(0);
      painter.setLooping(false);
      painter.setPlaying(true);

      sprite.balloon = painter;
    }
  }

  /**
   * Kind 2 lists have one text per row. The record order is id, text, type, value and enabled,
   * with no tip. The list's height is recalculated after the rows are added.
   */
  private static void readListSlots(Packet packet, ItemList list) {
    list.clearItems();
    byte count = packet.readByte();
    // Zero or a negative byte count hides the list. Unlike readListItems, no scroll update or
    // focus call follows.
    if (count > 0) {
      short rowHeight = list.getRowHeight();
      for (int n = 0; n < count; n++) {
        byte id = packet.readByte();
        String text = packet.readString();
        int type = packet.readInt();
        int value = packet.readInt();
        boolean enabled = packet.readBoolean();
        ListItem item = new ListItem(id, type);
        item.objectId = value;
        item.setSize(rowHeight);
        item.margin = 40;
        item.setText(text);
        item.enabled = enabled;
        list.addItem(item);
      }
      list.recalcHeight();
      list.setSelected(0);
    } else {
      list.visible = false;
    }
  }

  // Position kinds: 0 absolute, 1 offset from a corner of another control, 2 just below another control.
  private static short[] readPosition(Packet packet, NoviceScreen screen)
  {
    // An unknown kind returns (0, 0) and reads nothing more.
    short x = 0; short y = 0;
    switch (packet.readByte()) {
    case 0:
      x = packet.readShort();
      y = packet.readShort(); break;
    case 2: {
      byte anchorIndex = packet.readByte();
      // The anchor index counts the screen's children in the order they were added, so the anchor
      // must come earlier in the stream. The 3-pixel gap places a control just below its anchor:
      // posY 40 with height 20 gives y 63.
      BaseSprite anchor = (BaseSprite)screen.getChildren().elementAt(anchorIndex);
      x = anchor.posX;
      y = (short)(anchor.posY + anchor.height + 3); break;
    }
    case 1: {
      byte anchorIndex = packet.readByte();
      byte corner = packet.readByte();
      short offsetX = packet.readShort();
      short offsetY = packet.readShort();
      BaseSprite anchor = (BaseSprite)screen.getChildren().elementAt(anchorIndex);
      // Corner 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right. Corner 3 on an anchor
      // at (10, 20) sized 50x30 with offset (5, -2) gives (65, 48). An unknown corner has already
      // consumed its offsets and leaves (0, 0).
      switch (corner) {
      case 0:
        x = (short)(anchor.posX + offsetX);
        y = (short)(anchor.posY + offsetY); break;
      case 1:
        x = (short)(anchor.posX + offsetX + anchor.width);
        y = (short)(anchor.posY + offsetY); break;
      case 2:
        x = (short)(anchor.posX + offsetX);
        y = (short)(anchor.posY + offsetY + anchor.height); break;
      case 3:
        x = (short)(anchor.posX + offsetX + anchor.width);
        y = (short)(anchor.posY + offsetY + anchor.height); break;
      default:
        break;
      }
      break;
    }
    default:
      break;
    }

    return new short[] { x, y };
  }

  private static TextList readTextList(Packet packet, NoviceScreen screen, byte index)
  {
    // Reads and discards a leading byte and, further down, a string, keeping the record aligned.
    // The height is always one text line.
    packet.readByte();
    short[] position = readPosition(packet, screen);
    short x = position[0];
    short y = position[1];
    short width = packet.readShort();
    short height = (short)GameView.lineHeight;
    TextList list = new TextList(index, x, y, width, height, screen);
    packet.readString();
    byte count = packet.readByte();
    for (int n = 0; n < count; n++) {
      list.addLine(packet.readString());
    }
    list.setSelectedIndex(packet.readByte());
    list.setStyle(packet.readShort());
    return list;
  }

  /**
   * Resizes and clears first. A true flag means the tab is empty and no entries follow.
   */
  private static void readShopTab(Packet packet, BoardScreen board) { short capacity = packet.readShort();
    board.setSlotCount(capacity);
    board.clearAllSlots();
    if (!packet.readBoolean()) {
      short count = packet.readShort();
      for (int n = 0; n < count; n++) {
        short slot = packet.readShort();
        board.itemIds[slot] = packet.readInt();
        board.descriptions[slot] = packet.readString();
        board.borderColors[slot] = packet.readInt();
        board.maxAmounts[slot] = packet.readByte();
        board.iconIds[slot] = packet.readShort();
        // Stores this record's text in infoTexts, which copyBoard does not copy.
        board.infoTexts[slot] = packet.readString();
        board.underlayIcons[slot] = packet.readByte();
        board.positions[slot] = slot;
      }

      // The tooltip is reloaded only when the board has focus.
      if (board.focused) board.loadTooltip();
    }
  }

  private static void readRewardStore(Packet packet, BoardScreen board)
  {
    short capacity = packet.readShort();
    // A capacity of 0 or less hides the board and reads no entry count, so the writer must stop
    // the record there.
    if (capacity <= 0) {
      board.visible = false;
    } else {
      board.visible = true;
      board.setSlotCount(capacity);
      board.clearAllSlots();
      short count = packet.readShort();
      for (int n = 0; n < count; n++) {
        readStoreSlot(packet, board);
      }
    }
  }

  /**
   * The first int becomes screen.selectedIndex. Next come a count and then that many pairs of
   * control index and data type; all pairs are read before any content. Content is read in the
   * same order as the pairs, and a control whose class or data type is not handled reads nothing.
   * A continue in the inner switches moves on to the next control.
   */
  public final void loadLayout(Packet packet, NoviceScreen screen)
  {
    try {
      screen.selectedIndex = packet.readInt();

      byte count = packet.readByte();

      short[] dataTypes = new short[count];
      BaseSprite[] controls = new BaseSprite[count];
      for (int n = 0; n < count; n++) {
        byte controlIndex = packet.readByte();

        dataTypes[n] = packet.readShort();

        // Indexes the screen's children in the order they were added, matching the record index
        // that readScreen gave each control.
        controls[n] = ((BaseSprite)screen.getChildren().elementAt(controlIndex));
      }
      for (int n = 0; n < count; n++) {
        short dataType = dataTypes[n];
        BaseSprite control = controls[n];
        // The data type is stored on every control, whether or not this pass reads any content for
        // it.
        control.setDataType(dataType);
        if ((control instanceof TextLabel)) {
          TextLabel title = (TextLabel)control;

          // Only data types 5, 15 and 86 carry text for a label; other types read nothing.
          switch (dataType) {
          case 5:
          case 15:
          case 86: {
            String content = packet.readString();
            title.setText(content);
            break;
          }
          default:
            break;
          } 
        } else if ((control instanceof PageTextWidget)) {
          // Always reads two strings, whatever the data type.
          PageTextWidget bar = (PageTextWidget)control;
          String left = packet.readString();
          String right = packet.readString();
          bar.setLeftLabel(left);
          bar.setRightLabel(right);
        }
        else if ((control instanceof ItemList)) {
          ItemList list = (ItemList)control;
          // Kind 2 lists use the simple row format. Kind 3 lists go through applyListUpdate. Kinds
          // 0 and 1 read nothing here.
          switch (list.kind) {
          case 2:
            readListSlots(packet, list);
            break;
          case 3:
            applyListUpdate(packet, dataType, list);
            break;
          default:
            break;
          }

        } else if ((control instanceof GuildPanel)) {
          GuildPanel panel = (GuildPanel)control;
          switch (dataType) { case 5:
          case 14:
          case 22:
          case 89:
          case 102:
          case 139:
            panel.setText(packet.readString());
            break;
          case 224:
            panel.setText(packet.readString());
            break;
          case 163:
            // An action code byte comes before the text.
            panel.setActionCode(packet.readByte());
            panel.setText(packet.readString());
            break;
          case 64:
            // Takes the first TextList tip text and reads nothing from the stream.
            panel.setText(TextList.tipTexts[0]);
            break;
          case 170:
            panel.setText(packet.readString());
            // The text comes before the dialog type byte.
            panel.setDialogType(packet.readByte());
            break;
          case 210:
            panel.setText("EXAMPLEGAME示例工作室出品\n天子传客服电话：\n4000000000\n天子传客服邮箱：\nsupport@studio.example\n网站：wap.studio.example");
            break;
          default:
            break;
          }

        } else if ((control instanceof ShortcutItemWidget)) {
          ShortcutItemWidget shortcut = (ShortcutItemWidget)control;
          // A visibility flag is read for every shortcut. Only kind 6 reads further fields, chosen
          // by data type.
          boolean shown = packet.readBoolean();
          shortcut.visible = shown;
          switch (shortcut.getKind()) {
          case 6:
            switch (dataType) {
            case 3:
              shortcut.setOverrideIcon(packet.readInt());
              continue;
            case 68:
            case 69:
              shortcut.setItemId(packet.readInt());
              continue;
            case 92: {
              shortcut.setItemId(packet.readInt());
              shortcut.setIconIndex(packet.readInt());
              shortcut.setCount(packet.readByte());
              int effect = packet.readInt();
              shortcut.setMode(effect);
              shortcut.setLabel(packet.readString());
              continue;
            }
            case 103:
              shortcut.setName(packet.readString());
              shortcut.setItemId(packet.readInt());
              shortcut.setIconIndex(packet.readInt());
              shortcut.setCount(packet.readByte());
              shortcut.setMode(packet.readInt());
              continue;
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
              shortcut.setItemId(packet.readInt());
              shortcut.setIconIndex(packet.readInt());
              // The count is a short for data types 105 to 120, but a byte for 92 and 103.
              shortcut.setCount(packet.readShort());
              continue;
            default:
              continue;
            }
          default:
            break;
          }
        } else if ((control instanceof ActionButton)) {
          ActionButton button = (ActionButton)control;
          // Kinds 0 and 5 share one table of data types, kind 6 has its own, and kind 7 reads no
          // packet data.
          switch (button.getKind()) {
          case 0:
          case 5:
            switch (dataType) {
            case 3:
              // The int value is shown as decimal text.
              button.setText(String.valueOf(packet.readInt()));
              continue;
            case 5:
              button.setText(packet.readString());
              continue;
            case 42:
            case 43:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 73:
            case 86:
            case 148:
              button.setText(packet.readString());
              continue;
            case 70:
            case 71:
            case 72:
              button.setText(packet.readString());
              // For data types 70 to 72, an amount int and a style byte follow the text.
              button.amount = packet.readInt();
              button.style = packet.readByte();
              continue;
            case 200: {
              // Data types 200 to 202 read the arrays that applyListUpdate stores for data type
              // 203 on child 203. That list must have been filled before this button is reached;
              // an empty array shows empty text.
              ItemList table = (ItemList)button.screen.findChildById(203);
              if (table.values1.length == 0) {
                button.setText("");
                continue;
              }
              button.setText(table.values1[0]);
              continue;
            }
            case 201: {
              ItemList table = (ItemList)button.screen.findChildById(203);
              if (table.values2.length == 0) {
                button.setText("");
                continue;
              }
              button.setText(table.values2[0]);
              continue;
            }
            case 202: {
              ItemList table = (ItemList)button.screen.findChildById(203);
              if (table.values3.length == 0) {
                button.setText("");
                continue;
              }
              button.setText(table.values3[0]);
              continue;
            }
            case 208:
              button.setText("清空该键");
              continue;
            default:
              continue;
            }
          case 6:
            switch (dataType) {
            case 5:
            case 44:
            case 129:
            case 134:
            case 145:
            case 157:
            case 160:
            case 165:
            case 177:
              button.setText(packet.readString());
              continue;
            case 139: {
              // Data types 139 to 141 read the texts stored for data type 194 on child 194, so
              // that list must already be filled. An empty array shows empty text.
              ItemList table = (ItemList)button.screen.findChildById(194);
              if (table.primaryTexts.length == 0) {
                button.setText("");
                continue;
              }
              button.setText(table.primaryTexts[0]);
              continue;
            }
            case 140: {
              ItemList table = (ItemList)button.screen.findChildById(194);
              if (table.secondaryTexts.length == 0) {
                button.setText("");
                continue;
              }
              button.setText(table.secondaryTexts[0]);
              continue;
            }
            case 141:
              button.setText(((ItemList)button.screen.findChildById(194)).footerText);
              continue;
            default:
              continue;
            }
          case 7:
            switch (dataType) {
            case 67:
              button.checked = false;
              // The box is checked only when GameView.loadSaveLogin() returns 1.
              if (GameView.loadSaveLogin() == 1) {
                button.checked = true;
              }
              continue;
            default:
              continue;
            }
          default:
            break;
          }
        } else if ((control instanceof BoardScreen)) {
          readStoreData(packet, dataType, (BoardScreen)control);
        } else if ((control instanceof BackpackGrid)) {
          BackpackGrid grid = (BackpackGrid)control;
          // Data types 10 and 146 fall through to the shared reload below, with 146 first
          // selecting tab 2. Data type 121 reads into this grid only and skips the reload. Other
          // types read nothing.
          switch (dataType) {
          case 10:
            break;
          case 121:
            readPackData(grid, packet);
            continue;
          case 146:
            grid.setSelectedIndex(2);
            grid.setSelectedSlot(2);
            break;
          default:
            continue;
          }

          // readPacks fills the shared panel and syncPacks then copies it into this grid, so the
          // grid always mirrors the panel after this step.
          readPacks(packet);
          syncPacks(grid);
          // Only a focused grid enters mode 1 and starts selection. On screen 98 selection
          // restarts on tab 3 before the tooltip is loaded.
          if (grid.focused) {
            grid.setMode(1);
            grid.selectedSlot.beginSelection();
            if (screen.getScreenId() == 98) {
              grid.setSelectedIndex(3);
              grid.setSelectedSlot(3);
              grid.selectedSlot.beginSelection();
            }
            grid.selectedSlot.loadTooltip();
          }
        } else if ((control instanceof TaskHelper)) {
          TaskHelper helper = (TaskHelper)control;
          switch (helper.getKind()) {
          case 0:
            switch (dataType) {
            case 5:
            case 87:
            case 88:
            case 91:
            case 131:
            case 132:
            case 154:
            case 158: {
              String text = packet.readString();
              // An empty string hides the helper; any other text shows it.
              if ("".equals(text)) {
                helper.visible = false;
                continue;
              }
              helper.visible = true;
              helper.setText(text);
              continue;
            }
            case 51: {
              String account = GameView.getLoginInfo(0);
              // Strips the three-character prefix when present, so dl_abc becomes abc.
              if (account.startsWith("dl_")) {
                account = account.substring(3);
              }
              helper.setText(account);
              continue;
            }
            case 52:
              helper.setText(GameView.getLoginInfo(1));
              continue;
            case 76: {
              String text = packet.readString();
              if ("".equals(text)) {
                helper.visible = false;
              } else {
                helper.visible = true;
                helper.setText(text);
              }
              // Both extra strings are read even when the helper was hidden, which keeps the
              // stream aligned.
              helper.detail = packet.readString();
              helper.extra = packet.readString();
              continue;
            }
            default:
              continue;
            }
          default:
            break;
          }
        } else if ((control instanceof TextList))
          readTextItems(packet, dataType, (TextList)control);
        else if ((control instanceof ProgressBar)) {
          ProgressBar bar = (ProgressBar)control;
          switch (bar.kind) {
          case 1:
            // The int is narrowed to a short, so 70000 is stored as 4464.
            bar.setPosition((short)packet.readInt()); break;
          default:
            break;
          }

        }
        else if ((control instanceof PlayerStatusSprite)) {
          PlayerStatusSprite sprite = (PlayerStatusSprite)control;
          switch (dataType) {
          case 99:
            showPlayer(sprite);
            break;
          case 100: {
            // An id that is not found sets away and shows the sprite without assigning a new
            // balloon.
            Entity target = ObjectManager.findById(packet.readInt());
            if (target == null) {
              sprite.away = true;
              sprite.visible = true;
            } else {
              Painter painter = new Painter();
              Painter source = target.getMainPainter();
              painter.load(source.getFrameData(), source.getImageData());
              painter.setAction(0);
              painter.setLooping(false);
              painter.setPlaying(true);
              sprite.balloon = painter;
              sprite.visible = true;
            }
            break;
          }
          case 206:
            readGroupData(packet, sprite);
            break;
          case 98: {
            Painter painter = new Painter();
            // Builds a default appearance from frame 0 and the first entries of the body, hair and
            // face tables, with no packet data. The hair, face and base parts all receive bodyId
            // as their last argument.
            Frame frame = EffectLoader.loadFrame(0);
            painter.load(frame.frameData, frame.imageData);
            int bodyId = TextList.bodyIds[0];
            int[] bodySlots = IconSet.getSlots(3);
            String[] bodyParts = IconSet.toNames(IconSet.makeParts(2, bodyId, 0, 0));

            painter.replaceImages(bodySlots, EffectLoader.imageCache, bodyParts);

            int hairId = TextList.hairIds[0];
            int[] hairSlots = IconSet.getSlots(2);
            String[] hairParts = IconSet.toNames(IconSet.makeParts(1, hairId, 0, bodyId));

            painter.replaceImages(hairSlots, EffectLoader.imageCache, hairParts);

            int faceId = TextList.faceIds[0];
            int[] faceSlots = IconSet.getSlots(1);
            String[] faceParts = IconSet.toNames(IconSet.makeParts(0, faceId, 0, bodyId));

            painter.replaceImages(faceSlots, EffectLoader.imageCache, faceParts);

            int[] baseSlots = IconSet.getSlots(0);
            String[] baseParts = IconSet.toNames(IconSet.makeParts(3, 0, 0, bodyId));

            painter.replaceImages(baseSlots, EffectLoader.imageCache, baseParts);
            painter.setAction(0);
            painter.setLooping(false);
            painter.setPlaying(true);
            sprite.balloon = painter;

            break;
          }
          case 101: {
            boolean shown = packet.readBoolean();
            int mountId = packet.readInt();
            int direction = packet.readInt();
            if (!shown) {
              sprite.visible = shown;
            } else {
              Painter painter = new Painter();
              Frame frame = EffectLoader.loadMountFrame(mountId);
              painter.load(frame.frameData, frame.imageData);
              // Shows the mount alone at action direction * 4, so direction 3 gives action 12.
              painter.setAction(direction * 4);
              painter.setLooping(false);
              painter.setPlaying(true);
              sprite.balloon = painter;
              sprite.visible = true;
            }
            break;
          }
          case 199:
            // The hint text depends only on the screen id and reads nothing from the stream.
            // Unlisted screens keep their previous text.
            switch (screen.getScreenId()) {
            case 86:
              sprite.text = "请用上下左右键移动";
              continue;
            case 87:
              sprite.text = "按确认键来与身边的NPC对话";
              continue;
            case 88:
              sprite.text = "黄叹号表示有任务，确认键查看详细";
              continue;
            case 89:
              sprite.text = "点确认键接任务";
              continue;
            case 90:
              sprite.text = "黄问号表示完成任务，确认键查看详细";
              continue;
            case 92:
              sprite.text = "点确认键交任务";
              continue;
            case 93:
              sprite.text = "获得任务奖励，右软键打开菜单";
              continue;
            case 94:
              sprite.text = "确认键进入背包";
              continue;
            case 95:
              sprite.text = "确认键操作选中的物品";
              continue;
            case 96:
              sprite.text = "获得任务奖励，右软键打开菜单";
              continue;
            case 97:
              sprite.text = "确认键进入背包";
              continue;
            case 98:
              sprite.text = "确认键操作选中的坐骑";
              continue;
            case 102:
              sprite.text = "您好，银瓶儿来为您讲解操作。";
              continue;
            default:
              continue;
            }
          case 213:
            sprite.loadIcon("</&<16><19>107>正在进行手机键键值设定，请按下：</#0xffff00>左软键。");
            break;
          case 198:
            switch (screen.getScreenId()) {
            // The sprite is visible only on screens 93 and 96 and hidden everywhere else.
            case 93:
            case 96:
              sprite.visible = true;
              continue;
            default:
              sprite.visible = false;
              continue;
            }
          case 136:
          case 137:
          case 138:
            readNpcGroup(packet, sprite);
            break;
          default:
            break;
          }
        }
      }

      // Runs only when every control was read; after an exception the packet is not cleared here.
      packet.clear();
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * When readId is true, the id comes from the stream and the data section follows the controls.
   * Otherwise the id comes from the parameter and no data section is read. Controls receive
   * consecutive indices in record order, and readPosition and loadLayout rely on those indices.
   */
  public final void readScreen(Packet packet, boolean readId, int screenId)
  {
    NoviceScreen screen = null;
    try
    {
      int id;
      if (readId) {
        id = packet.readInt();
      } else {
        id = screenId;
      }
      // The design size is set before any control is built. The id list must stay identical to the
      // one in isWideScreen.
      switch (id) {
      case 0:
      case 1:
      case 5:
      case 6:
      case 7:
      case 8:
      case 12:
      case 13:
      case 14:
      case 15:
      case 17:
      case 20:
      case 21:
      case 22:
      case 27:
      case 29:
      case 30:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 44:
      case 47:
      case 48:
      case 50:
      case 55:
      case 56:
      case 57:
      case 62:
      case 65:
      case 68:
      case 74:
      case 76:
      case 79:
      case 83:
      case 84:
      case 85:
      case 89:
      case 91:
      case 92:
      case 95:
      case 98:
      case 104:
      case 105:
      case 203:
      case 204:
      case 205:
      case 207:
      case 211:
      case 225:
      case 226:
      case 227:
      case 228:
        DesignSize.width = 800;
        DesignSize.height = 480;
        break;
      default:
        DesignSize.width = 240;
        DesignSize.height = 320;
        break;
      }

      short screenWidth = packet.readShort();
      short screenHeight = packet.readShort();
      screen = new NoviceScreen(screenWidth, screenHeight);
      screen.screenId = id;

      byte controlCount = packet.readByte();
      screen.setControlCount(controlCount);
      // Each record gives its index to the control it builds. Every built control is added in
      // order, so child positions match these indices.
      for (byte index = 0; index < controlCount; index++) {
        BaseSprite control = null;
        byte type = packet.readByte();

        // Type 0 covers fixed chrome: sub-kind 0 is a title label, and sub-kind 1 becomes the
        // screen's bottom bar.
        switch (type) {
        case 0:
          switch (packet.readByte()) {
          case 0: {
            String text = packet.readString();
            short x = packet.readShort();
            short y = packet.readShort();
            short width = packet.readShort();
            short height = packet.readShort();
            short style = packet.readShort();
            TextLabel title = new TextLabel(index, x, y, width, height, screen);
            control = title;
            title.setStyle(style);
            title.setText(text);
            screen.addChild(control);
            break;
          }
          case 1: {
            String left = packet.readString();
            String right = packet.readString();
            short x = packet.readShort();
            short y = packet.readShort();
            short width = packet.readShort();
            // Reads and discards one short between the width and the style.
            packet.readShort();
            short style = packet.readShort();
            PageTextWidget bar = new PageTextWidget(index, left, right, x, y, width, screen);
            // Screens 222 and 223 replace the left label after the bar was constructed with the
            // streamed text.
            switch (screen.getScreenId())
            {
            case 222:
              left = "操作";
              break;
            case 223:
              left = "开除";
              break;
            default:
              break;
            }
            bar.setStyle(style);
            bar.setLeftLabel(left);
            bar.setRightLabel(right);
            screen.addChild(bar);
            screen.bottomBar = bar;
            control = bar;
            break;
          }
          default:
            break;
          }
          break;
        case 1: {
          byte kind = packet.readByte();
          short[] position = readPosition(packet, screen);
          short x = position[0];
          short y = position[1];
          control = null;
          switch (kind)
          {
          case 0: {
            int color = packet.readInt();
            int borderColor = packet.readInt();
            byte style = packet.readByte();
            String text = packet.readString();

            // Kind 0 and kind 6 buttons are built with zero size. Kind 5 buttons read an explicit
            // size.
            ActionButton button = new ActionButton(index, x, y, (short)0, (short)0, screen, kind);
            control = button;
            button.setColor(color);
            button.setBorderColor(borderColor);
            button.setText(text);
            button.setStyle(style);
            break;
          }
          case 5: {
            int color = packet.readInt();
            int borderColor = packet.readInt();
            String text = packet.readString();
            short width = packet.readShort();
            short height = packet.readShort();
            short style = packet.readShort();

            ActionButton button = new ActionButton(index, x, y, width, height, screen, kind);
            control = button;
            button.setColor(color);
            button.setBorderColor(borderColor);
            button.setText(text);
            button.setStyle(style);
            break;
          }
          case 6: {
            byte style = packet.readByte();
            String text = packet.readString();

            ActionButton button = new ActionButton(index, x, y, (short)0, (short)0, screen, kind);
            control = button;
            button.setText(text);
            button.setStyle(style);
            break;
          }
          case 7: {
            int color = packet.readInt();
            byte style = packet.readByte();
            String text = packet.readString();

            // The width grows with the text: with a charWidth of 12, four characters give 48. The
            // height is one text line plus 3.
            ActionButton button = new ActionButton(index, x, y, (short)(text.length() * GameView.charWidth), (short)(GameView.lineHeight + 3), screen, kind);
            control = button;
            button.setText(text);
            button.setStyle(style);
            button.setColor(color);
            break;
          }
          default:
            break;
          }

          screen.addChild(control);
          break;
        }
        case 2: {
          byte kind = packet.readByte();
          short[] position = readPosition(packet, screen);
          short x = position[0];
          short y = position[1];
          short labelWidth = packet.readShort();
          short inputWidth = packet.readShort();
          short totalWidth = (short)(labelWidth + inputWidth);
          // Screen 20 uses 38-pixel-high boxes; every other screen uses 20.
          int boxHeight = screen.screenId == 20 ? 38 : 20;
          TaskHelper helper = new TaskHelper(index, x, y, totalWidth, (short)boxHeight, screen, kind);
          control = helper;
          helper.setWidths(labelWidth, inputWidth);
          helper.setLabel(packet.readString());
          switch (kind) {
          case 0:
            // Only kind 0 carries a style, a maximum length and the initial text.
            helper.setStyle(packet.readByte());
            helper.setMaxLength(packet.readShort());
            helper.setText(packet.readString());
            break;
          default:
            break;
          }
          screen.addChild(control);
          break;
        }
        case 3:
          control = readTextList(packet, screen, index);
          screen.addChild(control);
          break;
        case 8: {
          byte kind = packet.readByte();
          switch (kind) {
          case 0:
          case 1: {
            short[] position = readPosition(packet, screen);
            short x = position[0];
            short y = position[1];
            short width = packet.readShort();
            short height = packet.readShort();
            // Kinds 0 and 1 create a plain BoardScreen; kind 2 reads a backpack grid record.
            control = new BoardScreen(index, x, y, width, height, kind, screen);
            screen.addChild(control);
            break;
          }
          case 2:
            control = readPackObject(packet, screen, index);
            screen.addChild(control);
            break;
          default:
            break;
          }
  
          break;
        }
        case 4: {
          byte kind = packet.readByte();
          short[] position = readPosition(packet, screen);
          short x = position[0];
          short y = position[1];
          short width = packet.readShort();
          short height = packet.readShort();
          // The colors and the item id are read as shorts for this control.
          short color = packet.readShort();
          short borderColor = packet.readShort();
          short itemId = packet.readShort();
          short style = packet.readShort();
          ShortcutItemWidget shortcut = new ShortcutItemWidget(index, x, y, width, height, kind, screen);
          shortcut.setColor(color);
          shortcut.setBorderColor(borderColor);
          shortcut.setItemId(itemId);
          shortcut.setStyle(style);
          screen.addChild(shortcut);
          control = shortcut;
          break;
        }
        case 5: {
          byte kind = packet.readByte();
          short[] position = readPosition(packet, screen);
          short x = position[0];
          short y = position[1];
          short width = packet.readShort();
          short height = packet.readShort();
          short style = 0; int color = 0;
          switch (kind) {
          case 0:
            // Kind 0 covers the whole screen at the origin, ignoring the position and size just
            // read; those reads are still needed to keep the stream aligned.
            width = (short)GameView.screenWidth;
            height = (short)GameView.screenHeight;
            style = 0;
            y = 0;
            x = 0;
            color = 0;
            break;
          case 2:
            color = packet.readInt();
            // Three specific color values from the stream are replaced by fixed ones; any other
            // value passes through unchanged.
            if (color == 9403735) {
              color = 48078;
            }
            else if (color == 9137226) {
              color = 48078;
            }
            else if (color == 14538429) {
              color = 8580351;
            }
            style = 0;
            break;
          case 3:
            style = packet.readShort();
            color = 0;
            break;
          default:
            break;
          }

          EmotePicker picker = new EmotePicker(index, x, y, width, height, style, screen, kind);
          picker.setColor(color);
          screen.addChild(picker);
          control = picker;
          break;
        }
        case 6: {
          byte kind = packet.readByte();
          short[] position = readPosition(packet, screen);
          short x = position[0];
          short y = position[1];
          control = null;
          switch (kind) {
          case 0: {
            short width = packet.readShort();
            short height = packet.readShort();
            short maximum = packet.readShort();
            // Reads and discards an int placed between the maximum and the colors.
            packet.readInt();
            int color = packet.readInt();
            int borderColor = packet.readInt();

            ProgressBar bar = new ProgressBar(index, x, y, width, height, kind, screen);
            bar.setTotal(maximum);
            bar.tick();
            bar.setBarColor(color);
            bar.setFrameColor(borderColor);
            control = bar;
            break;
          }
          case 1: {
            int maximum = packet.readInt();
            // The progress arrives as a long and is narrowed to an int and then to a short. A
            // second long follows and is discarded.
            int progress = (int)packet.readLong();
            packet.readLong();

            ProgressBar bar = new ProgressBar(index, x, y, (short)0, (short)0, kind, screen);
            bar.setTotal(maximum);
            bar.setPosition((short)progress);
            control = bar;
            break;
          }
          default:
            break;
          }

          screen.addChild(control);
          break;
        }
        case 10: {
          byte kind = packet.readByte();
          switch (kind) {
          case 0:
          case 1:
          case 2:
          case 3:
            control = readListObject(packet, kind, screen, index);
            screen.addChild(control);
            break;
          default:
            break;
          }
          break;
        }
        case 11: {
          byte kind = packet.readByte();
          short[] position = readPosition(packet, screen);
          short x = position[0];
          short y = position[1];
          short width = packet.readShort();
          short height = packet.readShort();
          // Reads and discards one short before the text.
          packet.readShort();
          String text = packet.readString();
          GuildPanel panel = new GuildPanel(index, x, y, width, height, kind, screen);
          panel.setText(text);
          screen.addChild(panel);
          control = panel;
          break;
        }
        case 13:
          control = readTextObject(packet, screen, index);
          screen.addChild(control);
          break;
        case 14: {
          short[] position = readPosition(packet, screen);
          short x = position[0];
          short y = position[1];
          short width = packet.readShort();
          short height = packet.readShort();
          PlayerStatusSprite sprite = new PlayerStatusSprite(index, x, y, width, height, screen);
          control = sprite;
          short color = packet.readShort();
          short borderColor = packet.readShort();
          short style = packet.readShort();
          sprite.setColor(color);
          sprite.setBorderColor(borderColor);
          sprite.setStyle(style);
          screen.addChild(control);
          break;
        }
        default:
          break;
        }
        // For an unrecognised type, control is null and none of this tail is read. Focusable
        // controls read up, down, left and right links into slots 0 to 3 and a focused flag; the
        // last focused one becomes currentChild. Every created control then reads an enabled flag
        // and one check byte.
        if (control != null) {
          if (control.isFocusable()) {
            byte up = packet.readByte();
            byte down = packet.readByte();
            byte left = packet.readByte();
            byte right = packet.readByte();
            boolean focused = packet.readBoolean();
            control.setFocused(focused, screen);
            control.setLink((byte)0, up);
            control.setLink((byte)1, down);
            control.setLink((byte)2, left);
            control.setLink((byte)3, right);
            if (focused) {
              screen.currentChild = control;
            }
          }
          control.setEnabled(packet.readBoolean());

          // The check byte is consumed for each control. A positive value only prints a message;
          // reading continues.
          if (packet.readByte() > 0)
            System.out.println("<<<<<<<<<<<<<读取控件数据错误>>>>>>>>>");
        }
      }
      // The data section is read only when the id came from the stream.
      if (readId) {
        loadLayout(packet, screen);
      }
      packet.clear();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    // Runs after the try, so a partly read screen is still installed, and so is null if reading
    // failed before the screen was created.
    GameContext.getInstance().setScreen(screen);
  }

  /**
   * Rewrites the status texts from refuseFlags and then rebuilds one row per option, with a child
   * cell per column. Each row holds two texts, so the list must have at most two columns. selected
   * picks the highlighted row.
   */
  public final void fillRefuseRows(ItemList list, int selected) {
    for (int i = 0; i < this.refuseFlags.length; i++) {
      if (this.refuseFlags[i] == 1) {
        this.refuseOptions[i][1] = "</#00ff00>开启";
      } else if (this.refuseFlags[i] == 0) {
        this.refuseOptions[i][1] = "</#ff0000>关闭";
      }
    }
    list.clearItems();
    for (int i = 0; i < this.refuseOptions.length; i++) {
      short rowHeight = list.getRowHeight();
      short[] columns = list.getItemSizes();
      ListItem item = new ListItem(i, 0);
      // The row's objectId carries the current flag, so the selected row shows its on or off
      // state.
      item.objectId = this.refuseFlags[i];
      item.setSize(rowHeight);
      item.margin = 40;
      item.enabled = true;
      int columnCount = columns.length;

      for (int m = 0; m < columnCount; m++) {
        ListItem cell = new ListItem(0, 0);
        String text = this.refuseOptions[i][m];
        cell.setSize(columns[m]);
        cell.margin = 40;
        cell.setText(text);
        item.addChild(cell);
      }
      list.addItem(item);
    }

    list.setSelected(selected);
    list.updateScroll();
    list.onFocusGained();
  }

  /**
   * A null or empty layout path does nothing. With withData, the packet holds the screen id int,
   * the layout bytes, an int -1, and the data bytes. readScreen reads the id back first, and
   * loadLayout then takes the -1 as screen.selectedIndex. Without withData, only the layout bytes
   * are written and the screenId parameter is used.
   */
  public final void loadLayout(String layoutPath, int screenId, boolean withData, String dataPath) {
    if ((layoutPath != null) && (!layoutPath.equals("")))
      try {
        Packet packet = new Packet((byte)0);
        InputStream input = DialogHelper.openResource(layoutPath);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int value;
        // Copies the resource one byte at a time until read returns -1, so the whole file ends up
        // in memory before it is appended.
        while (true) {
          value = input.read();
          if (value == -1) {
            break;
          }
          buffer.write(value);
        }

        input.close();
        byte[] bytes = buffer.toByteArray();
        buffer.close();
        if (withData) {
          packet.writeInt(screenId);
        }
        packet.writeBytes(bytes);
        if (withData) {
          input = DialogHelper.openResource(dataPath);
          buffer = new ByteArrayOutputStream();
          while (true) {
            value = input.read();
            if (value == -1) {
              break;
            }
            buffer.write(value);
          }

          input.close();
          bytes = buffer.toByteArray();
          buffer.close();
          packet.writeInt(-1);
          packet.writeBytes(bytes);
        }
        // reset is called between writing and reading, before the same packet is handed to
        // readScreen.
        packet.reset();
        readScreen(packet, withData, screenId);
      } catch (Exception exception) {
        exception.printStackTrace();
      } 
  }

  /**
   * Works the same way as fillRefuseRows, but for the five chat channels: the texts come from
   * chatFlags, each flag is stored as its row's objectId, and selected sets the highlighted row.
   */
  public final void fillChatRows(ItemList list, int selected)
  {
    for (int i = 0; i < this.chatFlags.length; i++) {
      if (this.chatFlags[i] == 1) {
        this.chatChannels[i][1] = "</#00ff00>开启";
      } else if (this.chatFlags[i] == 0) {
        this.chatChannels[i][1] = "</#ff0000>关闭";
      }
    }
    list.clearItems();
    for (int i = 0; i < this.chatChannels.length; i++) {
      short rowHeight = list.getRowHeight();
      short[] columns = list.getItemSizes();
      ListItem item = new ListItem(i, 0);
      item.objectId = this.chatFlags[i];
      item.setSize(rowHeight);
      item.margin = 40;
      item.enabled = true;
      int columnCount = columns.length;

      for (int m = 0; m < columnCount; m++) {
        ListItem cell = new ListItem(0, 0);
        String text = this.chatChannels[i][m];
        cell.setSize(columns[m]);
        cell.margin = 40;
        cell.setText(text);
        item.addChild(cell);
      }
      list.addItem(item);
    }

    list.setSelected(selected);
    list.updateScroll();
    list.onFocusGained();
  }
}
