/*
 * Reacts to the two buttons of the gift form that UiPacketHandler builds for command 0x10b003d. On
 * confirm with a non-blank amount, it reads the selected cell of a board on screen 85 and packs
 * that item's data with the amount and the slot index from the server. It then sends command
 * 0x1d0012, locks input and closes the form. A blank amount shows the warning instead, and cancel
 * only closes the form.
 */
package com.galmelix.net.handler;

import com.galmelix.markup.Packet;
import com.galmelix.net.SocketClient;
import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.menu.BoardScreen;
import com.galmelix.view.menu.GameContext;
import com.galmelix.view.menu.NoviceScreen;

final class GiftConfirmListener extends ButtonHandler
{
	private final ButtonItem confirmButton;
	private final TextItem inputField;
	private final DialogHelper emptyWarning;
	/**
	 * Index read from the 0x10b003d packet; it is written as the last int of the request.
	 */
	private final int itemSlot;
	private UiPacketHandler owner;
	private final ButtonItem cancelButton;

	GiftConfirmListener(UiPacketHandler owner, ButtonItem confirmButton,
			TextItem inputField, DialogHelper emptyWarning, int itemSlot,
			ButtonItem cancelButton) {
		this.owner = owner;
		
		this.confirmButton = confirmButton;
		this.inputField = inputField;
		this.emptyWarning = emptyWarning;
		this.itemSlot = itemSlot;
		this.cancelButton = cancelButton;
	}

	@Override
	public final void handleButton( ButtonItem button )
	{
		if(button == confirmButton)
		{
			// A value of only spaces passes the length test but fails the trimmed one, so it also
			// shows the warning.
			if( inputField.getCurrentValue().length() != 0 && !"".equals( inputField.getCurrentValue().trim() ))
			{
				NoviceScreen screen = GameContext.getInstance( ).getScreen( 85 );
			
				BoardScreen inventory = ( BoardScreen ) screen.findChildById( 175 );
				BoardScreen list = ( BoardScreen ) screen.findChildById( 174 );			
	            // Child 175 is used unless child 174 is the screen's current child.
	            if(screen.getCurrentChild( )==list){
	            	inventory = list;
	            }	
				Packet request = new Packet( ( byte )0 );
				int index = inventory.slotAt( inventory.selectedRow, inventory.selectedColumn );
				// The three arrays are read at the same index, so all three values describe the
				// one selected cell.
				byte count = inventory.sourceTypes[ index ];
				short itemId = inventory.sourceIndexes[ index ];
				int parentId = inventory.itemIds[ index ];
				// Stays 1 when parseInt fails: "abc" sends 1, and so does "12 " because parseInt
				// does not trim. "12" sends 12.
				int nums = 1;
				
				try
				{
					nums = Integer.parseInt( inputField.getCurrentValue() );
				}
				catch ( Exception e )
				{
				}
				request.writeByte( count );
				request.writeShort( itemId );
				request.writeInt( nums );
				request.writeInt( parentId );
				request.writeInt( itemSlot );
				SocketClient.getInstance( ).sendCommand(0x1d0012, request);
				// Input is locked only when a request is actually sent; the warning path leaves it
				// as it was.
				GameView.lockInput( );
				UIActivity.instance.finish( );
			}
			else
			{
			    emptyWarning.show( );
			}
		}
		else if(button == cancelButton)
		{
			UIActivity.instance.finish( );
		}
	}
}
