/*
 * Handles login-stage commands by receiving the server list and opening its screen, adding the
 * player object built from a packet, reopening the login layout, or storing a code sent by the
 * server as login info. Each command reads its fields in a fixed order, and commands not listed
 * are ignored.
 */
package com.galmelix.net.handler;

import com.galmelix.markup.Packet;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.menu.LayoutLoader;
import com.galmelix.view.sprite.ObjectManager;

public final class LoginHandler
{
   /**
    * One row per server, each row holding three strings in packet order; the whole array is
    * replaced on every 16908289 packet.
    */
   private String[][] serverList;
   private static LoginHandler instance = null;
   
   
   /**
    * Created on the first call without any locking; later calls return the same object.
    */
   public static LoginHandler getInstance()
   {
      if (instance == null)
      {
         instance = new LoginHandler();
      }
      
      return instance;
   }

   
   public final void onPacket( int cmd, Packet packet )
   {
      switch( cmd )
      {
         case 16908289:
         {
         	int serverCount = packet.readByte( );
        	serverList = new String[ serverCount ][ 3 ];
        
        	for( int i = 0; i < serverCount; i++ )
        	{
        		// The three strings of one server are read back to back before the next server
        		// starts.
        		serverList[ i ][ 0 ] = packet.readString( );
				serverList[ i ][ 1 ] = packet.readString( );
				serverList[ i ][ 2 ] = packet.readString( );
        	}
        	// The server-list layout is loaded only after every row is filled.
        	LayoutLoader.getInstance( ).loadLayout( "ui/dat/serverList.ui", 42, true, "ui/dat/serverList.dat" );
         }
         break;
         
         case 0x1020005:
         {
        	 ObjectManager.addObject( ObjectManager.createPlayer( packet ) );   
        	 GameView.unlockInput( );
         }
         break;
         
         case 0x102000a:
         {
        	 LayoutLoader.getInstance( ).loadLayout( "ui/dat/login.ui", 20, true, "ui/dat/login.dat" );
             GameView.setScreenMode( 4 );
         }
         break;
         
         case 0x1020009:
         {
        	 int code =packet.readInt();
        	 // The int is stored as its decimal text under key 6, e.g. 42 becomes "42", and is
        	 // saved right after.
        	 GameView.setLoginInfo(6,code+"");
        	 GameView.saveLoginInfo();
         }
      }

   }
}
