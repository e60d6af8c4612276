/*
 * Lays a string out into an image with TextLayout and shows it either as a scrolling view (kind 0)
 * or as pages of whole text rows (kind 1). setText builds the image and sets totalLength, and in
 * paged mode pageCount; paint, handleKeys and handleTouch then use scrollOffset or pageIndex to
 * position that image. Confirm keys or the menu button call handleMenuAction, which uses the
 * owning screen's id to open a form dialog, send a command, or fill and open the context menu.
 * While that menu is open, handleMenuKeys and handleMenuTouch pass the chosen entry to
 * handleConfirmAction, which acts on its command code and pops the menu.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.IconSprite;
import com.galmelix.markup.Packet;
import com.galmelix.markup.TextLayout;
import com.galmelix.net.SocketClient;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.FormHolder;
import com.galmelix.userinterface.Placeholder;
import com.galmelix.userinterface.TextItem;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.sprite.ObjectManager;

public final class GuildPanel extends BaseSprite {
   /**
    * The three button sizes are static, so every instance shares them. Each constructor overwrites
    * them with values scaled from the design size to the current screen.
    */
   private static int buttonWidth = 30;
   private static int buttonHeight = 15;
   private static int buttonMargin = 5;
   private String text;
   private IconSprite image;
   /**
    * Pixel offset of the image in kind 0. The key and touch handlers keep it between 0 and
    * totalLength - height.
    */
   private int scrollOffset;
   private int dialogType;
   /**
    * Zero-based page shown in kind 1. setText resets it to 0, and the paging methods clamp it to
    * 0..pageCount-1.
    */
   int pageIndex;
   int pageCount;
   public int actionCode;
   private int selectedId;
   private int sourceWidth = 0;
   /**
    * Height in pixels of the laid-out text image. It stays 0 until setText succeeds, and it is
    * compared against height to decide whether scrolling or paging applies.
    */
   private int totalLength = 0;
   PageBar pager;

   /**
    * init runs before the sizes are scaled. The multiply comes before the integer divide, so if
    * screenWidth is twice designWidth, buttonWidth becomes 60 and buttonMargin 10.
    */
   public GuildPanel(byte type, short x, short y, short width, short height, byte mode, NoviceScreen screen) {
      super(type, x, y, width, height, screen);
      this.init();
      buttonWidth = GameView.screenWidth * 30 / Constants.designWidth;
      buttonHeight = GameView.screenHeight * 15 / Constants.designHeight;
      buttonMargin = GameView.screenWidth * 5 / Constants.designWidth;
      this.kind = mode;
      this.focusable = true;
      this.pager = new PageBar();
      this.menu = new ListMenu();
   }

   /**
    * Shows the one-based page as "current/total", half a text line above y, so pageIndex 0 of 3
    * reads "1/3". Nothing is drawn when the whole text fits within the panel height.
    */
   private void drawPageLabel(CanvasPainter painter, int x, int y) {
      if (this.height > this.totalLength) {
         return;
      }

      int page = this.pageIndex + 1;
      int textY = y - (GameView.lineHeight >> 1);
      painter.setColor(16777215);
      painter.drawText(page + "/" + this.pageCount, x, textY, 17);
   }

   /**
    * Builds a one-field form with confirm and return buttons. The command code goes to
    * ItemActionListener along with this panel and the field. handleConfirmAction uses this for the
    * notice and rules commands.
    */
   private void showInputDialog(String title, String message, int commandCode) {
      FormHolder dialog = new FormHolder(title);
      TextItem inputField = new TextItem(message, "", 50, 0);
      ButtonItem confirmBtn = new ButtonItem("确认", 0, 0);
      ButtonItem cancelBtn = new ButtonItem("返回", 1, 1);
      
      dialog.addFormItem(inputField);
      dialog.addFormItem(confirmBtn);
      dialog.addFormItem(cancelBtn);
      dialog.setDataHandler(new ItemActionListener(this, confirmBtn, commandCode, inputField, cancelBtn));
      
      FormHolder.launchUIActivity();
   }

   /**
    * Static, so the rename form can be opened without an instance. Case 80 of handleMenuAction
    * calls it when dialogType is 1. The listener also receives the empty-name warning dialog.
    */
   public static void showRenameDialog() {
      FormHolder dialog = new FormHolder("修改角色名");
      DialogHelper emptyWarning = new DialogHelper("警告", "用户名不能为空,请重新输入!", Placeholder.EMPTY);
      TextItem nameField = new TextItem("请修改角色名", "", 6, 0);
      ButtonItem confirmBtn = new ButtonItem("确认", 0, 0);
      ButtonItem cancelBtn = new ButtonItem("返回", 1, 1);
      dialog.addFormItem(nameField);
      dialog.addFormItem(confirmBtn);
      dialog.addFormItem(cancelBtn);
      dialog.setDataHandler(new MessageSubmitListener(confirmBtn, nameField, emptyWarning, cancelBtn));
      FormHolder.launchUIActivity();
   }

   /**
    * Paged drawing: the image is shifted up by whole pages and clipped to the rows that fit in the
    * panel. The clip is reset afterwards so later drawing is not confined to the panel.
    */
   private void drawImage(CanvasPainter painter) {
      if (this.image != null) {
         short imageX = this.posX;
         // The page height is rounded down to whole multiples of lineHeight so only complete rows
         // show. With height 100 and lineHeight 16, a page is 96, and page index 2 draws the image
         // at posY - 192.
         int visibleHeight = this.height / GameView.lineHeight * GameView.lineHeight;
         int imageY = posY - visibleHeight * this.pageIndex;
         painter.clipRect(this.posX, posY, this.width, visibleHeight);
         this.image.setX(imageX);
         this.image.setY(imageY);
         this.image.draw(painter);
         com.galmelix.markup.DialogHelper.resetClip(painter);
      }
   }

   /**
    * Called only when the panel is focused, after the plain arrows. It redraws the arrows with 3
    * where paint passes 2, together with the page label, at the same anchor.
    */
   private void drawPagerWithLabel(CanvasPainter painter) {
      int centerX = this.posX + (this.width >> 1);
      // The controls sit 6 pixels below the panel's bottom edge, horizontally centred.
      int arrowY = posY + this.height + 6;
      this.pager.drawArrows(painter, 3, centerX, arrowY, 30);
      this.drawPageLabel(painter, centerX, arrowY);
   }

   private void drawPager(CanvasPainter painter) {
      int centerX = this.posX + (this.width >> 1);
      int arrowY = posY + this.height + 6;
      this.pager.drawIndicator(painter, centerX, arrowY, 30);
   }

   /**
    * Picks the action from the id of the owning screen. Ids not listed here do nothing.
    */
   private void handleMenuAction() {
      FormHolder dialog;
      TextItem inputField;
      TextItem confirmField;
      DialogHelper mismatchWarning;
      DialogHelper emptyWarning;
      ButtonItem confirmBtn;
      ButtonItem cancelBtn;
      switch (this.screen.screenId) {
         case 10:
            dialog = new FormHolder("帮会详情");
            inputField = new TextItem("请输入帮会详情", "", 100, 0);
            confirmBtn = new ButtonItem("确认", 0, 0);
            cancelBtn = new ButtonItem("返回", 1, 1);
            dialog.addFormItem(inputField);
            dialog.addFormItem(confirmBtn);
            dialog.addFormItem(cancelBtn);
            dialog.setDataHandler(new SelectionListener(this, confirmBtn, inputField, cancelBtn));
            FormHolder.launchUIActivity();
            break;
         case 11:
            // Only a player whose guild rank is 9 gets the notice menu. Other ranks get no
            // response.
            if (ObjectManager.getPlayer().getGuildRank() == 9) {
               this.menu.show(MenuActionTable.factionNoticeLabels, MenuActionTable.factionNoticeCodes);
               this.menu.open();
            }
            break;
         case 13:
            this.menu.show(MenuActionTable.acceptMissionLabels, MenuActionTable.acceptMissionCodes);
            this.menu.open();
            break;
         case 14:
            this.menu.show(MenuActionTable.submitMissionLabels, MenuActionTable.submitMissionCodes);
            this.menu.open();
            break;
         case 26:
            this.menu.show(MenuActionTable.mailEditLabels, MenuActionTable.mailEditCodes);
            this.menu.open();
            break;
         case 31:
            this.menu.show(MenuActionTable.mailReceiveLabels, MenuActionTable.mailReceiveCodes);
            this.menu.open();
            break;
         case 65:
            // The screen is popped first, and then actionCode chooses the follow-up: 1 loads a
            // layout, 2 sends a command, and any other value does nothing. Each branch returns.
            GameContext.getInstance().popScreen();
            switch(this.actionCode) {
               case 1:
                  LayoutLoader.getInstance().loadLayout("ui/dat/noviceMM.ui", 102, true, "ui/dat/noviceMM.dat");
                  return;
               case 2:
                  SocketClient.getInstance().sendCommand(131242);
                  return;
               default:
                  return;
            }
         case 80:
            // The screen is popped and a command is sent in every case. dialogType 1 then opens
            // the rename form, 2 opens a password form with entry and confirm fields, and any
            // other value stops there.
            GameContext.getInstance().popScreen();
            SocketClient.getInstance().sendCommand(131243);
            if (this.dialogType == 1) {
               showRenameDialog();
            } else if (this.dialogType == 2) {
               dialog = new FormHolder("修改密码");
               mismatchWarning = new DialogHelper("警告", "密码和密码确认必须一样,请重新输入!", Placeholder.EMPTY);
               emptyWarning = new DialogHelper("警告", "密码不能为空,请重新输入!", Placeholder.EMPTY);
               inputField = new TextItem("请修改密码", "", 15, 0);
               confirmField = new TextItem("确认密码", "", 15, 0);
               confirmBtn = new ButtonItem("确认", 0, 0);
               cancelBtn = new ButtonItem("返回", 1, 1);
               dialog.addFormItem(inputField);
               dialog.addFormItem(confirmField);
               dialog.addFormItem(confirmBtn);
               dialog.addFormItem(cancelBtn);
               dialog.setDataHandler(new NameChangeListener(this, confirmBtn, inputField, confirmField, mismatchWarning, emptyWarning, cancelBtn));
               FormHolder.launchUIActivity();
            }
            break;
         case 82:
            // The id is read from child 171 of screen 82, not from this panel. That child must
            // exist and be a GuildPanel, or the cast or field access throws.
            int selectedId = ((GuildPanel)GameContext.getInstance().getScreen(82).findChildById(171)).selectedId;
            Packet packet = new Packet((byte)0);
            packet.writeInt(selectedId);
            SocketClient.getInstance().sendCommand(983049, packet);
            break;
         case 89:
            // These two screens pass an enabled-flag array alongside the labels and codes.
            this.menu.showWithEnabled(MenuActionTable.huntingDomainAcceptLabels, MenuActionTable.huntingDomainAcceptCodes, MenuActionTable.missionFlags);
            this.menu.open();
            break;
         case 92:
            this.menu.showWithEnabled(MenuActionTable.npcSubmitMissionLabels, MenuActionTable.npcSubmitMissionCodes, MenuActionTable.npcMissionFlags);
            this.menu.open();
      }

   }

   /**
    * Acts on the command code of the highlighted menu entry. Every listed case ends by popping the
    * menu; the default case leaves the menu open and only shows a "not yet available" message.
    * Only the mail cases use the packet created here.
    */
   private void handleConfirmAction() {
      Packet packet = new Packet((byte)0);
      int command = this.menu.getSelectedCommand();
      switch(command) {
         // -1 means no actionable entry, so the menu is just closed.
         case -1:
            this.menu.pop();
            break;
         case 589830:
            BoardScreen.sendMail(this.screen);
            this.menu.pop();
            break;
         case 589838:
         // Both mail commands carry the selected mail id. The packet is handed to the menu before
         // sendSelected so the send can include it.
         case 589845:
            packet.writeInt(BoardScreen.getSelectedMailId());
            this.menu.setSelectedCallback(packet);
            this.menu.sendSelected();
            this.menu.pop();
            break;
         case 917519:
            // The command code travels into the dialog's listener. The menu is popped right after
            // the form is launched.
            this.showInputDialog("公告发布", "请输入新的帮会公告：", command);
            this.menu.pop();
            break;
         case 917520:
            this.showInputDialog("帮规发布", "请输入新的帮规：", command);
            this.menu.pop();
            break;
         case 917521:
            // This command, 1441801 and the item commands lock input after sending; the other
            // sends do not.
            SocketClient.getInstance().sendCommand(command);
            GameView.lockInput();
            this.menu.pop();
            break;
         case 983041:
            this.menu.sendSelected();
            this.menu.pop();
            break;
         case 983042:
            this.menu.sendSelected();
            this.menu.pop();
            break;
         case 983043:
            this.menu.sendSelected();
            this.menu.pop();
            break;
         case 983050:
            SocketClient.getInstance().sendCommand(command);
            this.menu.pop();
            break;
         case 1441801:
            SocketClient.getInstance().sendCommand(command);
            GameView.lockInput();
            this.menu.pop();
            break;
         case 1441804:
         case 1441805:
            // Child 194 of the current screen must be an ItemList with a selected item. The packet
            // holds the item id followed by the list's current page.
            ItemList itemList = (ItemList)GameContext.getInstance().getCurrentScreen().findChildById(194);
            int itemId = itemList.getSelectedItem().id;
            Packet itemPacket = new Packet((byte)0);
            itemPacket.writeInt(itemId);
            itemPacket.write(itemList.currentPage);
            SocketClient.getInstance().sendCommand(command, itemPacket);
            GameView.lockInput();
            this.menu.pop();
            break;
         case 1966089:
            this.menu.sendSelected();
            this.menu.pop();
            // Input is disabled after this menu send, after the menu is popped.
            GameView.setInputDisabled(true);
            break;
         case 167837697:
            TaskHelper.open(this.screen);
            this.menu.pop();
            break;
         case 167837753:
            this.closeMenu();
            break;
         default:
            MessageBox.show("此功能暂未开放！", "确定", null, 0, 0);
      }

   }

   private void closeMenu() {
      this.menu.pop();
   }

   /**
    * Keys 11 and 13 scroll in kind 0 and move focus in kind 1. Keys 10 and 12 move focus in kind 0
    * and turn pages in kind 1. When the text is shorter than the panel, kind 0 does not scroll and
    * keys 11 and 13 pass focus straight away.
    */
   @Override
   public final void handleKeys() {
      switch(this.kind) {
         case 0:
            if (this.totalLength < this.height) {
               if (this.consumeKey(11)) {
                  this.moveFocus(this.screen);
               } else if (this.consumeKey(13)) {
                  this.moveFocus(this.screen);
               }
            } else if (this.consumeKey(11)) {
               // Steps are 30 pixels. At either end the offset is clamped and focus moves on. For
               // example, totalLength 200, height 100 and offset 90 moving down gives 120, which
               // is clamped to 100.
               this.scrollOffset -= 30;
               if (this.scrollOffset <= 0) {
                  this.scrollOffset = 0;
                  this.moveFocus(this.screen);
               }
            } else if (this.consumeKey(13)) {
               this.scrollOffset += 30;
               if (this.scrollOffset >= this.totalLength - this.height) {
                  this.scrollOffset = this.totalLength - this.height;
                  this.moveFocus(this.screen);
               }
            }

            if (this.consumeKey(10)) {
               this.moveFocus(this.screen);
            } else if (this.consumeKey(12)) {
               this.moveFocus(this.screen);
            }
            break;
         case 1:
            if (this.consumeKey(11)) {
               this.moveFocus(this.screen);
            } else if (this.consumeKey(13)) {
               this.moveFocus(this.screen);
            } else if (this.consumeKey(10)) {
               this.previousPage();
            } else if (this.consumeKey(12)) {
               this.nextPage();
            }
      }

      // Runs in every mode after the movement handling. The same keys confirm a menu choice in
      // handleMenuKeys.
      if (this.consumeKey(14) || this.consumeKey(17)) {
         this.handleMenuAction();
      }

   }

   /**
    * The value is read by case 82 of handleMenuAction through child 171 of screen 82.
    */
   public final void setSelectedId(int selectedId) {
      this.selectedId = selectedId;
   }

   /**
    * Kind 0 shifts the image up by scrollOffset within a clip of the panel. The focus frame
    * appears only when the text fits in the panel and the screen is not 65.
    */
   @Override
   public final void paint(CanvasPainter painter) {
      switch(this.kind) {
         case 0:
            if (this.image != null) {
               short imageX = this.posX;
               int imageY = this.posY - this.scrollOffset;
               painter.clipRect(this.posX, this.posY, this.width, this.height);
               this.image.setX(imageX);
               this.image.setY(imageY);
               this.image.draw(painter);
               com.galmelix.markup.DialogHelper.resetClip(painter);
               if (this.isFocused() && this.screen.screenId != 65 && this.height >= this.totalLength) {
                  ItemPanel.drawFocusFrame(painter, this.posX, this.posY, this.width, this.height);
               }
            }

            int barX = this.posX + this.width;
            short barY = this.posY;
            // The scroll bar is drawn only when the text overflows the panel. Its offset scales
            // scrollOffset to totalLength: with totalLength 300, height 100 and offset 100, that
            // is 300*100/200 = 150.
            int scrollRange = this.totalLength - this.height;
            if (scrollRange > 0) {
               int barOffset = this.totalLength * this.scrollOffset / scrollRange;
               this.pager.drawScrollBar(painter, barX, barY, barOffset);
            }
            break;
         // Paged drawing order is image, arrows, page label, the focused overlay, and then the
         // indicator.
         case 1:
            int centerX;
            int arrowY;
            switch(this.screen.screenId) {
               case 85:
                  this.drawImage(painter);
                  centerX = this.posX + (this.width >> 1);
                  arrowY = this.posY + this.height + 6;
                  this.pager.drawArrows(painter, 2, centerX, arrowY, 30);
                  this.drawPageLabel(painter, centerX, arrowY);
                  // Screen 85 also shows "*" and "#" outside the arrows, half a button width plus
                  // 8 pixels from the centre. They appear only when the text is at least one panel
                  // tall.
                  if (this.height <= this.totalLength) {
                     painter.setColor(16775581);
                     painter.drawText("*", centerX - (buttonWidth >> 1) - 8, arrowY - (GameView.lineHeight >> 1), 24);
                     painter.drawText("#", centerX + (buttonWidth >> 1) + 8, arrowY - (GameView.lineHeight >> 1), 20);
                  }

                  if (this.isFocused()) {
                     this.drawPagerWithLabel(painter);
                  }

                  this.drawPager(painter);
                  break;
               default:
                  this.drawImage(painter);
                  centerX = this.posX + (this.width >> 1);
                  arrowY = this.posY + this.height + 6;
                  this.pager.drawArrows(painter, 2, centerX, arrowY, 30);
                  this.drawPageLabel(painter, centerX, arrowY);
                  if (this.isFocused()) {
                     this.drawPagerWithLabel(painter);
                  }

                  this.drawPager(painter);
            }
      }

   }

   @Override
   public final void onFocusLost(BaseSprite next) {
   }

   /**
    * If measureLines returns null, the previous image and sizes stay in place. In kind 0
    * scrollOffset is left as is. The scroll-range argument is totalLength/height*20, so 250 over
    * 100 gives 40; a height of 0 or less uses 20, which avoids dividing by zero.
    */
   public final void setText(String text) {
      this.text = text;
      TextLayout.getInstance().load(text);
      IconSprite layout = TextLayout.getInstance().measureLines(this.width);
      if (layout != null) {
         switch(this.kind) {
            case 0:
               this.image = layout;
               this.sourceWidth = this.image.getWidth();
               this.totalLength = this.image.getHeight();
               if (this.height <= 0) {
                  this.pager.setScrollRange(20, this.height, this.totalLength);
               } else {
                  this.pager.setScrollRange(this.totalLength / this.height * 20, this.height, this.totalLength);
               }
               break;
            case 1:
               this.image = layout;
               this.sourceWidth = this.image.getWidth();
               this.totalLength = this.image.getHeight();
               this.pageIndex = 0;
               // Ceiling division by the page height drawImage steps by, the height rounded down to
               // whole rows: with height 100 and lineHeight 16, 250 over 96 gives 3 pages.
               int pageHeight = this.height / GameView.lineHeight * GameView.lineHeight;
               if (this.totalLength % pageHeight == 0) {
                  this.pageCount = this.totalLength / pageHeight;
               } else {
                  this.pageCount = this.totalLength / pageHeight + 1;
               }

               // Paging controls are enabled only when the content is taller than a page.
               this.pager.setPaging(30, this.totalLength > pageHeight);
         }
      }

   }

   /**
    * Clamps at the first page and refreshes the pager even when the index did not change.
    */
   public final void previousPage() {
      --this.pageIndex;
      if (this.pageIndex <= 0) {
         this.pageIndex = 0;
      }

      this.pager.refresh();
   }

   /**
    * Read by case 65 of handleMenuAction to pick the follow-up after the screen is popped.
    */
   public final void setActionCode(int actionCode) {
      this.actionCode = actionCode;
   }

   @Override
   public final void paintMenu(CanvasPainter painter) {
      this.menu.draw(painter);
   }

   /**
    * Clamps at the last page. With pageCount 3, moving on from index 2 reaches 3 and is set back
    * to 2.
    */
   public final void nextPage() {
      ++this.pageIndex;
      if (this.pageIndex >= this.pageCount - 1) {
         this.pageIndex = this.pageCount - 1;
      }

      this.pager.refresh();
   }

   /**
    * Read by case 80 of handleMenuAction: 1 opens the rename form and 2 opens the password form.
    */
   public final void setDialogType(int dialogType) {
      this.dialogType = dialogType;
   }

   @Override
   public final void paintOverlay(CanvasPainter painter) {
   }

   public final String getText() {
      // Never returns null. A missing text is stored as "".
      if (this.text == null) {
         this.text = "";
      }

      return this.text;
   }

   @Override
   protected final boolean isMenuOpen() {
      return this.menu.isOpen();
   }

   @Override
   public final void handleMenuKeys() {
      // Keys 14/17 confirm the highlighted entry and key 18 closes the menu. These are the same
      // keys handleKeys uses to open it.
      this.menu.moveSelection();
      if (!this.consumeKey(14) && !this.consumeKey(17)) {
         if (this.consumeKey(18)) {
            this.closeMenu();
         }
      } else {
         this.handleConfirmAction();
      }

   }

   @Override
   public final void tick() {
   }

   /**
    * Kind 0 has two touch strips just right of the panel, each buttonMargin wide and half the
    * panel tall. The upper strip scrolls up 10 pixels and the lower strip scrolls down 10.
    * Touching the panel itself presses key 14, which handleKeys treats as confirm.
    */
   @Override
   protected final void handleTouch() {
      switch(this.kind) {
         case 0:
            int margin = buttonMargin;
            int halfHeight = this.height >> 1;
            int upX = this.posX + this.width;
            short upY = this.posY;
            int downX = this.posX + this.width;
            int downY = this.posY + halfHeight;
            if (GameView.consumeTouchIn(upX, upY, margin, halfHeight)) {
               this.scrollOffset -= 10;
               if (this.scrollOffset <= 0) {
                  this.scrollOffset = 0;
                  this.moveFocus(this.screen);
               }
            } else if (GameView.consumeTouchIn(downX, downY, margin, halfHeight)) {
               this.scrollOffset += 10;
               if (this.scrollOffset >= this.totalLength - this.height) {
                  // content shorter than the panel must not scroll below zero
                  this.scrollOffset = Math.max(0, this.totalLength - this.height);
                  this.moveFocus(this.screen);
               }
            } else if (GameView.consumeTouchIn(this.posX, this.posY, this.width, this.height)) {
               GameView.pressKey(14);
            }
            break;
         case 1:
            // The previous and next buttons sit just below the panel, left and right of the centre
            // line. Each is buttonWidth by buttonHeight, and they clamp the page index the same
            // way previousPage and nextPage do.
            int prevX = this.posX + (this.width >> 1) - buttonWidth;
            int prevY = this.posY + this.height;
            int nextX = this.posX + (this.width >> 1);
            int nextY = this.posY + this.height;
            if (GameView.consumeTouchIn(prevX, prevY, buttonWidth, buttonHeight)) {
               --this.pageIndex;
               if (this.pageIndex <= 0) {
                  this.pageIndex = 0;
               }

               this.pager.refresh();
            } else if (GameView.consumeTouchIn(nextX, nextY, buttonWidth, buttonHeight)) {
               ++this.pageIndex;
               if (this.pageIndex >= this.pageCount - 1) {
                  this.pageIndex = this.pageCount - 1;
               }

               this.pager.refresh();
            } else if (GameView.consumeTouchIn(this.posX, this.posY, this.width, this.height)) {
               GameView.pressKey(14);
            }
      }

      // The menu button triggers the screen action in every mode, after any movement touch.
      if (GameView.isMenuButtonHit()) {
         this.handleMenuAction();
      }

   }

   /**
    * Touching the highlighted entry confirms it, and the right button closes the menu. Any other
    * touch goes to the menu itself.
    */
   @Override
   protected final void handleMenuTouch() {
      if (this.menu.isSelectedTouched()) {
         this.handleConfirmAction();
      } else if (GameView.isRightButtonHit()) {
         this.closeMenu();
      } else {
         this.menu.handleTouch();
      }

   }

   @Override
   public final void onFocusGained() {
   }

   /**
    * The reported size adds the static button size to the panel, leaving room for the controls
    * drawn outside its right and bottom edges.
    */
   @Override
   public final short getWidth() {
      return (short)(this.width + buttonWidth);
   }

   @Override
   public final short getHeight() {
      return (short)(this.height + buttonHeight);
   }

   @Override
   protected final void handleDrag() {
   }

   @Override
   protected final void handleRelease() {
   }
}
