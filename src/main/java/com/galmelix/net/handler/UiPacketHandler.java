/*
 * Turns UI commands from the server into screen changes: onPacket switches on the command id and
 * reads each packet's fields in a fixed order, so each case's read sequence must match the packet
 * layout. Most cases fetch a screen from GameContext by a fixed id, fill it through LayoutLoader
 * and then call GameView.unlockInput. The form cases 0x10b002a, 0x10b003b and 0x10b003d build a
 * FormHolder and attach a listener that later acts on what the user typed; GiftConfirmListener,
 * for one, sends the gift request. A few cases also write static state held in DataIds and
 * UnitActor.
 */
package com.galmelix.net.handler;

import com.galmelix.dispatch.DataIds;
import com.galmelix.markup.Packet;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.FormHolder;
import com.galmelix.userinterface.Placeholder;
import com.galmelix.userinterface.TextItem;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.menu.ActionButton;
import com.galmelix.view.menu.BackpackGrid;
import com.galmelix.view.menu.BoardScreen;
import com.galmelix.view.menu.GameContext;
import com.galmelix.view.menu.GuildPanel;
import com.galmelix.view.menu.ItemList;
import com.galmelix.view.menu.LayoutLoader;
import com.galmelix.view.menu.MessageBox;
import com.galmelix.view.menu.NoviceScreen;
import com.galmelix.view.menu.TaskHelper;
import com.galmelix.view.menu.TextList;
import com.galmelix.view.sprite.UnitActor;

public final class UiPacketHandler
{
	private static UiPacketHandler instance = null;

	
	/**
	 * Created on the first call without any locking; later calls return the same object.
	 */
	public static UiPacketHandler getInstance()
	{
	    if (instance == null)
	    {
	    	instance = new UiPacketHandler();
	    }
	       
	    return instance;
	}

    /**
     * Reads a window count byte, then that many screen ids. For each id whose screen exists it
     * calls popScreen, which takes no id and so removes whatever screen is on top. Ids [5, 9] with
     * only screen 5 present give one pop. Every id is read even when skipped, so the packet stays
     * aligned. Input is unlocked afterwards even when the count is 0.
     */
    private static void closeWindowsFromPacket(Packet request)
    {
        byte windowCount = request.readByte();

        for (int index = 0; index < windowCount; index++)
        {
            int screenId = request.readInt();
            	
            if (GameContext.getInstance().getScreen(screenId) != null)
            {
            	GameContext.getInstance().popScreen();
            }
        }

        GameView.unlockInput();
    }
    
    /**
     * Builds a form with one text field per label, each limited to 16 characters. minLengths is
     * passed unchanged to the listener. The form is launched only after every item and the listener are
     * added.
     */
    private void showTextForm( String title,String[] labels,byte[] minLengths)
    {
	    FormHolder holder = new FormHolder(title);

	    // The number of text fields follows the label count, so an empty labels array gives a form
	    // with only the two buttons.
	    final int fieldCount = labels.length;
	    
		final TextItem[] inputFields = new TextItem[fieldCount];
		
		final DialogHelper emptyWarning;
		
		final DialogHelper lengthWarning;	
		
		for (int i = 0; i < fieldCount; i++)///设置form界面输入项的个数
		{
			inputFields[i] = new TextItem(labels[i], "", 16, 0);

			holder.addFormItem(inputFields[i]);
		}
		ButtonItem confirmButton = new ButtonItem("发送", 0, 0);	
		emptyWarning = new DialogHelper("警告", "输入内容不能为空,请重新操作!", Placeholder.EMPTY);
		// This second warning is handed to the listener together with minLengths.
		lengthWarning = new DialogHelper("警告", "用户名不能为空", Placeholder.EMPTY);

		ButtonItem cancelButton = new ButtonItem("返回", 1, 1);
		holder.addFormItem(confirmButton);
		holder.addFormItem(cancelButton);
		// The listener goes in last and receives both buttons, the inputs, minLengths and the two warning
		// dialogs.
		holder.setDataHandler(new ConfirmInputListener(this,
				confirmButton, fieldCount, inputFields, emptyWarning, minLengths, lengthWarning, cancelButton));

		FormHolder.launchUIActivity();
    }
    
    
	
	
	/**
	 * Dispatches on the command id. A command with no case reads nothing and leaves input as it
	 * was.
	 */
	public final void onPacket( int cmd, Packet request )
	{
		switch( cmd )
		{		
			case 0x10b0002:
	    	{
	    		// The whole packet and the command id are passed on, so this case reads no fields
	    		// itself.
	    		LayoutLoader.getInstance( ).readScreen( request,true , cmd);
	        }
	        break;
	        
	        case 0x10b0004:// 弹出对话框模式
	        {
	            // Input is unlocked before the fields are read, whatever the message type turns
	            // out to be.
	            GameView.unlockInput( );
	            // These six fields form a header that every message type shares, and they are read
	            // before the type switch. A type other than 0, 1 or 2 consumes the header and
	            // shows no box.
	            byte messageType = request.readByte( );
	            String text = request.readString( );
	            String okLabel = request.readString( );
	            String cancelLabel = request.readString( );
	            int okCommand = request.readInt();
	            int cancelCommand = request.readInt();
	            Packet response;

               switch( messageType )
               {
                  case 0x0:
	                  {
	                	  MessageBox.show( text, okLabel, cancelLabel, okCommand, cancelCommand );
	                  }
	                  break;
	                  
                  case 0x1:
	                  {
	                     response = new Packet((byte)0);

	                     // Type 1 carries one extra int, which is copied into the response packet.
	                     response.writeInt( request.readInt() );
	                     MessageBox.show( text, okLabel, cancelLabel, okCommand, cancelCommand );
	                     // The callback is set only after show, on the box that current() returns
	                     // at that point.
	                     MessageBox.getInstance( ).current( ).setCallback( response );
	                  }
	                  break;
	                  
                  case 0x2:
                  {
	                     response = new Packet((byte)0);
	                     // Java evaluates arguments left to right, so the length int is read
	                     // before the boolean, and then that many bytes.
	                     byte[] demand = request.readBytes(request.readInt() , request.readBoolean());
	                     response.writeBytes(demand);

	                     MessageBox.show( text, okLabel, cancelLabel, okCommand, cancelCommand );
	                     MessageBox.getInstance( ).current( ).setCallback( response );
	                  }
                  break;
               }
			}
			break;
	        
			case 0x10b0006:
			{
				 GameView.unlockInput( );
	        }
			break;
	        
			case 0x10b0008:// 隐藏对话框模式
			{
				 MessageBox.getInstance( ).dismiss( );
	        }
			break;
	        
			case 0x10b0009:// 弹出UI界面
			{
				GameContext.getInstance( ).popScreen( );
			}
			break;
	        
			// Reads the screen id and takes child 10 as the backpack.
			case 0x10b0011:// 提取标准背包格子中的数据，重新刷新
			{
				int screenId = request.readInt( );
				
				NoviceScreen screen = GameContext.getInstance( ).getScreen( screenId );
				
				BackpackGrid backpack = ( BackpackGrid ) screen.findChildById( 10 );
				
				int slotCount = backpack.getSlotCount( );
				
				for( int index = 0; index < slotCount; index++ )
				{
					// The slot id comes from the packet, not from the loop index, so slots may
					// arrive in any order. The packet must hold exactly getSlotCount entries, one
					// per slot.
					byte slotId = request.readByte( );
					BoardScreen board = backpack.getSlot( slotId );
					board.setOwner( slotId );
					LayoutLoader.readInventory(board, request);
				}	
				// Packs are copied before loadTooltip, so the tooltip shows the new data.
				LayoutLoader.getInstance().storePacks(backpack);			
				backpack.loadTooltip( );
				GameView.unlockInput( );
			}
			break;
	        
			case 0x10b0013:
			{
				GameContext.getInstance( ).reset( );
			}
			break;
			
			// Like most cases below, it fills an existing screen with a fixed id from the rest of
			// the packet and then unlocks input.
			case 0x10b0014:
			{
				NoviceScreen screen = GameContext.getInstance( ).getScreen( 30 );
				LayoutLoader.getInstance( ).loadLayout( request, screen );
				GameView.unlockInput( );
			}
			break;
			
			case 0x10b0015:
			{
				NoviceScreen screen = GameContext.getInstance( ).getScreen( 38 );
				LayoutLoader.getInstance( ).loadLayout( request, screen );
				GameView.unlockInput( );
			}
			break;
			
			case 0x10b0016:
			{
				NoviceScreen screen = GameContext.getInstance( ).getScreen( 36 );
				LayoutLoader.getInstance( ).loadLayout( request, screen );
				GameView.unlockInput( );
			}
			break;
			
			case 0x10b0017:
			{
				NoviceScreen screen = GameContext.getInstance( ).getScreen( 37 );
				LayoutLoader.getInstance( ).loadLayout( request, screen );
				GameView.unlockInput( );
			}
			break;
			
			case 0x10b0018:
			{
				// Here input is unlocked before the load rather than after it.
				GameView.unlockInput( );
				NoviceScreen screen = GameContext.getInstance( ).getScreen( 21 );
				LayoutLoader.getInstance( ).loadLayout( request, screen );
			}
			break;
			
			// Reads an int, then four strings, in the order of the assignments below. Unlike its
			// neighbours, this case does not unlock input.
			case 0x10b0019:
			{
				NoviceScreen screen = GameContext.getInstance( ).getScreen( 46 );
				( ( BoardScreen ) screen.findChildById( 128 ) ).itemIds[ 0 ] = request.readInt( );
				( ( ActionButton ) screen.findChildById( 129 ) ).setText( request.readString( ) );
				( ( TextList ) screen.findChildById( 130 ) ).setSelectedIndex( 0 );
				TaskHelper firstInput = ( TaskHelper ) screen.findChildById( 131 );
				firstInput.setText( request.readString( ) );
				// Both inputs have their integer and fraction parts reset to "0" after their text
				// is set.
				firstInput.integerPart = "0";
				firstInput.fractionPart = "0";
				TaskHelper secondInput = ( TaskHelper ) screen.findChildById( 132 );
				secondInput.setText( request.readString( ) );
				secondInput.integerPart = "0";
				secondInput.fractionPart = "0";
				( ( ActionButton ) screen.findChildById( 134 ) ).setText( request.readString( ) );
				// 重置输入计数
				DataIds.inputCount = 0;
				DataIds.inputTotal = 0;
				DataIds.inputIndex = 0;
			}
			break;
			
			// Three strings are read and fill buttons 139, 140 and 141 in that order.
			case 0x10b001a:
			{
				NoviceScreen screen = GameContext.getInstance( ).getScreen( 44 );
				( ( ActionButton ) screen.findChildById( 139 ) ).setText( request.readString( ) );
				( ( ActionButton ) screen.findChildById( 140 ) ).setText( request.readString( ) );
				( ( ActionButton ) screen.findChildById( 141 ) ).setText( request.readString( ) );
				GameView.unlockInput( );
			}
			break;
			
			case 0x10b001b:
			{
				NoviceScreen screen = GameContext.getInstance( ).getScreen( 44 );
				LayoutLoader.getInstance( ).loadLayout( request, screen );
				GameView.unlockInput( );
			}
			break;
			
			case 0x10b001c:
			{
				NoviceScreen screen = GameContext.getInstance( ).getScreen( 35 );
				LayoutLoader.getInstance( ).loadLayout( request, screen );
				GameView.unlockInput( );
			}
			break;
			
			case 0x10b001d:
			{
				NoviceScreen screen = GameContext.getInstance( ).getScreen( 40 );
				LayoutLoader.getInstance( ).loadLayout( request, screen );
				GameView.unlockInput( );
			}
			break;
			
			case 0x10b001e:
			{
				// The count is an unsigned byte, 0 to 255. The id list is replaced wholesale,
				// never merged.
				int count = request.readByte( ) & 0xff;
				// A count of 0 gives an empty array, which still replaces the old table.
				int[] ids = new int[ count ];
				for( int i = 0; i < count; i++ )
				{
					ids[ i ] = request.readInt( );
				}
				UnitActor.offsetTable = ids;
			}
			break;
			
			case 0x10b001f:
			{
				NoviceScreen screen = GameContext.getInstance( ).getScreen( 50 );
				LayoutLoader.getInstance( ).loadLayout( request, screen );
				GameView.unlockInput( );
			}
			break;
			
			case 0x10b0020:
			{
				NoviceScreen screen = GameContext.getInstance( ).getScreen( 47 );
				LayoutLoader.getInstance( ).loadLayout( request, screen );
				GameView.unlockInput( );
			}
			break;
			
			case 0x10b0021:
			{
				NoviceScreen screen = GameContext.getInstance( ).getScreen( 52 );
				LayoutLoader.getInstance( ).loadLayout( request, screen );
				GameView.unlockInput( );
			}
			break;
			
			case 0x10b0022:
			{
				NoviceScreen screen = GameContext.getInstance( ).getScreen( 53 );
				LayoutLoader.getInstance( ).loadLayout( request, screen );
				GameView.unlockInput( );
			}
			break;
			
			// The screen id comes from the packet, and child 157 of that screen receives the text.
			case 0x10b0023:
			{
				int screenId = request.readInt( );
				String text = request.readString( );
				( ( ActionButton ) GameContext.getInstance( ).getScreen( screenId ).findChildById( 157 ) ).setText( text );
				GameView.unlockInput( );
			}
			break;
			
			case 0x10b0024:
			{
				// Child 162 of screen 64 is filled with the list items from the packet.
				ItemList itemList = ( ItemList ) GameContext.getInstance( ).getScreen( 64 ).findChildById( 162 );
				LayoutLoader.getInstance( ).readListItems( request, itemList );
				GameView.unlockInput( );
			}
			break;
	        
			// Cases 0x10b0025 to 0x10b0029 first load a layout file under a fixed id, then fetch
			// the screen with that same id and apply the packet data on top of it. These cases do
			// not unlock input.
			case 0x10b0025: // 显示选定的UI界面
			{    
				LayoutLoader.getInstance( ).loadLayout( "ui/dat/interface.ui", 4, false, null );
	            NoviceScreen screen = GameContext.getInstance( ).getScreen( 4 );
	            LayoutLoader.getInstance( ).loadLayout( request, screen );
	            // Children are aligned only after both the file layout and the packet data have
	            // been applied.
	            screen.alignChildren( );
	        }
			break;
        
			case 0x10b0026:
	    	{
	        	LayoutLoader.getInstance( ).loadLayout( "ui/dat/look.ui", 3, false, null );
	            NoviceScreen screen = GameContext.getInstance( ).getScreen( 3 );
	            LayoutLoader.getInstance( ).loadLayout( request, screen );
	    	}
	        break;
	        
	        case 0x10b0027:// 显示任务界面
			{
				LayoutLoader.getInstance( ).loadLayout( "ui/dat/task.ui", 13, false, null );
				NoviceScreen screen = GameContext.getInstance( ).getScreen( 13 );
				LayoutLoader.getInstance( ).loadLayout( request, screen );
			}
			break;
	        
			case 0x10b0028:
			{
				// task.ui serves both screen 13 and screen 14, and only the packet data differs.
				LayoutLoader.getInstance( ).loadLayout( "ui/dat/task.ui", 14, false, null );
	            NoviceScreen screen = GameContext.getInstance( ).getScreen( 14 );
	            LayoutLoader.getInstance( ).loadLayout( request, screen );
			}
			break;
	        
			case 0x10b0029:// 显示包裹界面
			{
				LayoutLoader.getInstance( ).loadLayout( "ui/dat/pack.ui", 0, false, null );
	            NoviceScreen screen = GameContext.getInstance( ).getScreen( 0 );
	            LayoutLoader.getInstance( ).loadLayout( request, screen );
			}
	 	    break;
	        
			case 0x10b002a:// 显示文本表单界面
			{	
				String title = request.readString();
				// Each entry is a label string followed by one byte. labels and minLengths are parallel
				// arrays of the same length.
				byte count = request.readByte( );
				String[] labels= new String[ count ];
				byte[] minLengths = new byte[ count];
				for( int i = 0; i < count; i++ )
				{
					labels[ i ] = request.readString();
					minLengths[ i ] = request.readByte( );
				}
				// The form is launched inside showTextForm, and input is unlocked afterwards.
				showTextForm(title, labels, minLengths);
				GameView.unlockInput( );       
	    	}
	        break;
	        
	        case 0x10b002b:
	        {
	        	NoviceScreen screen = GameContext.getInstance().getScreen(15);
	        	LayoutLoader.getInstance().loadLayout(request, screen);
	        	GameView.unlockInput( );  
	        }
	        break;
	        
	        case 0x10b002d:
	        {
	        	// The boolean picks one of two layouts, and both load into screen 82.
	        	if( request.readBoolean( ) )
	        	{
	        		LayoutLoader.getInstance( ).loadLayout( "ui/dat/noviceCompleteTask.ui", 82, true, "ui/dat/noviceCompleteTask.dat" );
	        	}
	        	else
	        	{
	        		LayoutLoader.getInstance( ).loadLayout( "ui/dat/completeTask.ui", 82, true, "ui/dat/completeTask.dat" );
	        	}
	        	GuildPanel panel = ( GuildPanel ) GameContext.getInstance( ).getScreen( 82 ).findChildById( 171 );
	        	// The string is read before the task id, and the fixed suffix with colour tags is
	        	// appended to it. The id goes to panel 171 as its selected id.
	        	String text = request.readString( ) + "</#C8EE90> 完成</#FFFFFF>\n是否交还任务？";
	        	int taskId = request.readInt( );
	        	panel.setText( text );
	        	panel.setSelectedId( taskId );
	        }
	        break;
	        
	        case 0x10b002e:
	        {
	        	NoviceScreen screen = GameContext.getInstance( ).getScreen( 31 );
	        	BoardScreen inventory = ( BoardScreen ) screen.findChildById( 90 );
	        	// 清空前6个格子
	        	for( short i = 0; i < 6; i++ )
	        	{
	        		// Only slots 0 to 5 are cleared, so when fewer than 6 entries arrive, the
	        		// remaining cleared slots stay empty.
	        		inventory.clearSlot( i );
	        	}
	        	short count = request.readShort( );
	        	for( int i = 0; i < count; i++ )
	        	{
	        		// All five fields of an entry are read even when the entry is dropped below,
	        		// which keeps the trailing string aligned.
	        		int iconId = request.readInt( );
	        		int itemId = request.readInt( );
	        		byte itemCount = request.readByte( );
	        		int borderColor = request.readInt( );
	        		byte underlayIcon = request.readByte( );
	        		// Entries past the end of any array are dropped. With count 8 and arrays of
	        		// length 6, entries 6 and 7 are read and discarded.
	        		if( i < inventory.iconIds.length && i < inventory.itemIds.length
	        				&& i < inventory.counts.length && i < inventory.borderColors.length
	        				&& i < inventory.underlayIcons.length )
	        		{
	        			inventory.iconIds[ i ] = iconId;
	        			inventory.itemIds[ i ] = itemId;
	        			inventory.counts[ i ] = itemCount;
	        			inventory.borderColors[ i ] = borderColor;
	        			inventory.underlayIcons[ i ] = underlayIcon;
	        		}
	        	}
	        	( ( TaskHelper ) screen.findChildById( 91 ) ).setText( request.readString( ) );
	        	GameView.unlockInput( );
	        	// The confirmation box is shown only after input is unlocked.
	        	MessageBox.show( "提取完毕,请注意查收!", "确定", "", 0, 0 );
	        }
	        break;
	        
	        case 0x10b0030:
	        {
	        	// pack.ui is also loaded for screen 0 in 0x10b0029; here it goes to screen 33.
	        	LayoutLoader.getInstance( ).loadLayout( "ui/dat/pack.ui", 33, false, null );
	        	NoviceScreen screen = GameContext.getInstance( ).getScreen( 33 );
	        	LayoutLoader.getInstance( ).loadLayout( request, screen );
	        	GameView.unlockInput( );
	        }
	        break;
	        
	        case 0x10b0031:
	        {
	        	NoviceScreen screen = GameContext.getInstance( ).getScreen( 60 );
	        	LayoutLoader.getInstance( ).loadLayout( request, screen );
	        	GameView.unlockInput( );
	        }
	        break;
	        
	        case 0x10b0032:
	        {
	        	NoviceScreen screen = GameContext.getInstance( ).getScreen( 12 );
	        	LayoutLoader.getInstance( ).loadLayout( request, screen );
	        	GameView.unlockInput( );
	        }
	        break;
	        
	        case 0x10b0033:
	        {
	        	// The two cases 0x10b0033 and 0x10b0034 call setInputDisabled(false) instead of
	        	// unlockInput.
	        	LayoutLoader.getInstance( ).loadLayout( "ui/dat/noviceInterfaceWei.ui", 88, false, null );
	        	NoviceScreen screen = GameContext.getInstance( ).getScreen( 88 );
	        	LayoutLoader.getInstance( ).loadLayout( request, screen );
	        	GameView.setInputDisabled( false );
	        }
	        break;
	        
	        case 0x10b0034:
	        {
	        	LayoutLoader.getInstance( ).loadLayout( "ui/dat/noviceInterfaceWang.ui", 90, false, null );
	        	NoviceScreen screen = GameContext.getInstance( ).getScreen( 90 );
	        	LayoutLoader.getInstance( ).loadLayout( request, screen );
	        	GameView.setInputDisabled( false );
	        }
	        break;
	        
	        case 0x10b0035:
	        {
	        	NoviceScreen screen = GameContext.getInstance( ).getScreen( 203 );
	        	LayoutLoader.getInstance( ).loadLayout( request, screen );
	        	GameView.unlockInput( );
	        }
	        break;
	        
	        case 0x10b0036:
	        {
	        	NoviceScreen screen = GameContext.getInstance( ).getScreen( 204 );
	        	LayoutLoader.getInstance( ).loadLayout( request, screen );
	        	GameView.unlockInput( );
	        }
	        break;
	        
	        case 0x10b0037:
	        {
	        	NoviceScreen screen = GameContext.getInstance( ).getScreen( 206 );
	        	LayoutLoader.getInstance( ).loadLayout( request, screen );
	        	GameView.unlockInput( );
	        }
	        break;
	        
	        case 0x10b0038:
	        {
	        	// This is the same list, child 174 of screen 85, that GiftConfirmListener reads
	        	// the selected item from.
	        	BoardScreen bList = ( BoardScreen ) GameContext.getInstance( ).getScreen( 85 ).findChildById( 174 );
	        	LayoutLoader.getInstance( ).readShopItems( request, bList );
	        	GameView.unlockInput( );
	        }
	        break;
	        
	        case 0x10b0039:
	        {
	        	GameView.unlockInput( );
	        	// When the flag is false, an error string follows and the break leaves the switch,
	        	// so the screen is not popped. When it is true, no string follows.
	        	if( !request.readBoolean( ) )
	        	{
	        		MessageBox.show( request.readString( ), "确定", null, 0, 0 );
	        		break;
	        	}
	        	GameContext.getInstance( ).popScreen( );
	        }
	        break;
	        
	        case 0x10b003a:
	        {
	        	NoviceScreen screen = GameContext.getInstance( ).getScreen( 211 );
	        	LayoutLoader.getInstance( ).loadLayout( request, screen );
	        	GameView.unlockInput( );
	        }
	        break;
	        
	        case 0x10b003b:
	        {
	        	// The index is read before the text and is handed to the listener; the text is
	        	// shown between the two fields and the buttons.
	        	int index = request.readInt( );
	        	String text = request.readString( );
	        	FormHolder holder = new FormHolder( "充值" );
	        	final TextItem cardInput = new TextItem( "请输入卡号：", "", 20, 2 );
	        	final TextItem passwordInput = new TextItem( "请输入密码：", "", 20, 2 );
	        	final ButtonItem command = new ButtonItem( "确认", 0, 0 );
	        	ButtonItem back = new ButtonItem( "返回", 1, 1 );
	        	final DialogHelper cardWarning = new DialogHelper( "警告", "卡号不能为空", Placeholder.EMPTY );
	        	final DialogHelper passwordWarning = new DialogHelper( "警告", "密码不能为空", Placeholder.EMPTY );
	        	holder.addFormItem( cardInput );
	        	holder.addFormItem( passwordInput );
	        	holder.addTextItem( text );
	        	holder.addFormItem( command );
	        	holder.addFormItem( back );
	        	// The listener gets both fields, each with its own warning, and is set before the
	        	// form is launched.
	        	holder.setDataHandler( new TwoFieldConfirmListener( this, command, cardInput,
	        			cardWarning, passwordInput, passwordWarning, index, back ) );
	        	FormHolder.launchUIActivity( );
	        	// Input is unlocked right after the form opens.
	        	GameView.unlockInput( );
	        }
	        break;
	        
	        case 0x10b003c: // 剔除给定的窗口ID
	        {
	        	closeWindowsFromPacket( request );    
	        }
	        break;
	        
	        case 0x10b003d:// 取得文本表单的内容，请求选呼的好友名和送过去的数量
	        {
		      	// The fields are read as name, slot index and item name. The index becomes the
		      	// itemSlot that GiftConfirmListener writes as the last int of its request.
		      	String name = request.readString();
		        int index = request.readInt();
		        String itemName = request.readString();
		        FormHolder holder = new FormHolder("赠送");
		        // The amount field takes at most 8 characters.
		        final TextItem itemInput = new TextItem( "请输入赠送数量："+itemName, "", 8, 2 );	
				final DialogHelper info0 = new DialogHelper("警告", "数量不能为空", Placeholder.EMPTY);	
				final ButtonItem command = new ButtonItem("确认", 0, 0);
				ButtonItem back = new ButtonItem("返回", 1, 1);
				holder.addTextItem( "好友名：" + name );
				holder.addTextItem( "物品名：" + itemName );
				holder.addFormItem(itemInput);
				holder.addFormItem(command);
				holder.addFormItem(back);
				holder.setDataHandler(new GiftConfirmListener(this, command,
						itemInput, info0, index, back));
				// Unlike 0x10b003b, this case does not unlock input after launching the form.
				FormHolder.launchUIActivity();
	        }
	        break;
	        
	        case 0x10b003e:
	        {
	        	String text = request.readString( );
	        	NoviceScreen shopScreen = GameContext.getInstance( ).getScreen( 85 );
	        	NoviceScreen otherScreen = GameContext.getInstance( ).getScreen( 207 );
	        	// Each screen is checked for null, so the text is set only on those of screens 85
	        	// and 207 that exist.
	        	if( shopScreen != null )
	        	{
	        		( ( ActionButton ) shopScreen.findChildById( 177 ) ).setText( text );
	        	}
	        	if( otherScreen != null )
	        	{
	        		( ( ActionButton ) otherScreen.findChildById( 177 ) ).setText( text );
	        	}
	        }
	        break;
	        
	        case 0x10b003f:
	        {
	        	NoviceScreen screen = GameContext.getInstance( ).getScreen( 104 );
	        	LayoutLoader.getInstance( ).loadLayout( request, screen );
	        	GameView.unlockInput( );
	        }
	        break;
	        
	        case 0x10b0040:
	        {
	        	NoviceScreen screen = GameContext.getInstance( ).getScreen( 224 );
	        	LayoutLoader.getInstance( ).loadLayout( request, screen );
	        	GameView.unlockInput( );
	        }
	        break;

		}
		
	}
}
