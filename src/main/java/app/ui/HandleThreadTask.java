/*
 * Runs work on one background thread that has its own Looper. Construction starts the thread and
 * binds a Handler to it, with an optional Callback for sent messages; the fire methods queue
 * runnables or messages on it in order. cancel drops pending work, quits the looper safely and
 * clears both fields, so later fire and removeAllMsg calls do nothing.
 */
package app.ui;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import app.text.TextHelper;

/*
*   HandleThread处理原理是他是一个线程,然后内部封装了一个Handler，所以可以进行post类似于UI线程的消息。主要是运行于于子线程
* */
public class HandleThreadTask {
    public Handler handler;
    public HandlerThread handlerThread;

    public HandleThreadTask(String tag) {
        startHandler(tag,null);
    }
    public HandleThreadTask(String tag, Handler.Callback cb) {
        startHandler(tag, cb);
    }

    private void startHandler(String tag, Handler.Callback cb){
        handlerThread=new HandlerThread(TextHelper.concat("PNHandleThreadTask_",tag));
        handlerThread.start();
        if(cb!=null){
            handler=new Handler(handlerThread.getLooper(),cb);
        }else{
            handler=new Handler(handlerThread.getLooper());
        }
    }

    public void cancel(){
        if(handlerThread!=null){
            handler.removeCallbacksAndMessages(null);
            handlerThread.quitSafely();
            handlerThread=null;
            handler=null;
        }
    }

    public void fire(int delay, Runnable run){
        if(handler!=null){
            handler.postDelayed(run,delay);
        }
    }

    public void fire(Runnable run){
        if(handler!=null){
            handler.post(run);
        }
    }


    public void fire(Message msg){
        if(handler!=null){
            handler.sendMessage(msg);
        }
    }

    /**
     * Clears queued work but, unlike cancel, keeps the thread and handler usable.
     */
    public void removeAllMsg(){
        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
    }
}
