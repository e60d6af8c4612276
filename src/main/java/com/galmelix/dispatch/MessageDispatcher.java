/*
 * Decodes queued image messages on one background thread and passes each image, with its id, to
 * the message's handlers. getInstance lazily creates the shared dispatcher, and start launches a
 * worker only when the queue holds messages and no worker exists. run handles the head message,
 * pauses 60 ms after each delivered image, pops the message, and clears worker once the queue is
 * empty so a later start can launch a new thread.
 */
package com.galmelix.dispatch;

import com.galmelix.markup.ByteQueue;
import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.Image;

//这个是游戏图片转换类
public final class MessageDispatcher implements Runnable {
   private static MessageDispatcher instance;
   /**
    * Non-null while a worker runs; volatile so that start sees the null that run writes on exit.
    */
   private volatile Thread worker = null;
   ByteQueue queue = new ByteQueue();
   private int counter = 0;

   public static MessageDispatcher getInstance() {
      if(instance == null) {
         instance = new MessageDispatcher();
      }

      return instance;
   }

   public final void start() {
      // An empty queue or a running worker makes this call do nothing; messages queued before the
      // worker's loop ends are handled by that worker.
      if(this.queue.size() > 0 && this.worker == null) {
         this.worker = new Thread(this);
         this.worker.start();
      }

   }

   @Override
   public final void run() {
      // Each pass removes the head with pop only after handling it, whatever its type.
      // Messages of other types are dropped without any handler call.
      while(this.queue.size() > 0) {
         // 图片加载循环:取队首消息处理,处理完后丢弃
         Object msg = this.queue.peek();
         if(msg instanceof BatchMessage) {
            // 加锁处理
            synchronized(this) {
               BatchMessage batch = (BatchMessage)msg;
               int imageCount = batch.ids.length;
               Image[] images = new Image[imageCount];
               // decoded, ids and handlers are indexed in parallel, so index i of each belongs to
               // the same image.
               byte[][] decoded = DialogHelper.decodeAll(batch.payload, batch.ids);
               int index = 0;

               while(true) {
                  if(index >= imageCount) {
                     break;
                  }

                  // A null entry leaves images[index] null and skips both handler calls and the
                  // pause.
                  if(decoded[index] != null) {
                     images[index] = Image.fromBytes(decoded[index], decoded[index].length);
                     batch.handlers[index].handleId(batch.ids[index]);
                     batch.handlers[index].handleImage(images[index]);

                     try {
                        Thread.sleep(60L);
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                     }
                  }

                  ++index;
               }
            }
         } else if(msg instanceof SingleMessage) {
            // 加锁处理
            synchronized(this) {
               SingleMessage single = (SingleMessage)msg;
               byte[] decoded = DialogHelper.decode(single.payload, single.id);
               Image img = Image.fromBytes(decoded, decoded.length);
               single.handler.handleId(single.id);
               single.handler.handleImage(img);

               try {
                  Thread.sleep(60L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }
         }

         this.queue.pop();
      }

      this.worker = null;
   }
}
