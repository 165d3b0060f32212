/*
 * Java side of a native media layer. Native methods open, play, seek and release video players and
 * create video and audio decoders, each addressed by a long handle they return. Three nested
 * helpers own those handles: VideoPlayerThread runs a playback loop on the thread that runs it,
 * while VideoDecoder and AudioDecoder push byte buffers into a decoder until free releases it. The
 * @Keep methods sendAudio, sendPCM, sendVideo and sendRGB forward decoded data to two optional
 * listeners: the EventHandler gets an action code, and the DataListener gets a shorter argument
 * list. The decoder helpers and the thread's getters skip the native call when the handle is 0.
 */
package com.rallenor.jason;

import android.view.Surface;

import androidx.annotation.Keep;

import app.ui.EventHandler;

import com.norvolin.rallenor.lib_pre_network.PNUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaCodecUtils {
    /**
     * Receives an action code followed by values from the send methods; while null, nothing is
     * sent to it.
     */
    public EventHandler replyListener;
    public String tag="jason";

    public MediaCodecUtils() {

    }


    // ===================video   ===============================//



    /**
     * 初始化推流视频播放
     * @param value 路径
     */
    public native long initVideo(String value);

    /**
     * 退出播放线程
     */
    public native void stopPlayer(long handle);

    /**
     * 打开视频流
     * @param playerPt 指向的地址
     * @param decodeType 解码类型
     * @param closeDelay 是否不延时关闭
     * @param isSendCatData 是否开启音视频差值
     * @param catTime  音视频差值
     */
    public native int playVideo(long playerPt,int decodeType,int closeDelay,int isSendCatData,int catTime);

    /**
     * 释放音频解码
     */
    public native int destroyAudioDecode(long playerPt);
    /**
     * 初始化视频解码
     * @param sps pps 数据
     * @param surface surface 控件
     */
    public native long initVideoDecode(String sps, Surface surface,float rate);
    public native int sendVideoData(long playerPt,byte[] yuvData, int dts, int closeDelay, int isSendOut, Surface surface, int audioDts, long audioTime, int pts, int rotate);
    public native  void videoSeek(long playerPt,int type);
    public native int getIntVal(long playerPt,int type);
    public native int getPlayerInt(long playerPt);
    public native byte[]  rotationYUV(byte[] data, int horizontal, int w, int h);
    public native int destroyVideoDecode(long handler);


// //   ===============================video end==================================//


    public native long initAudioDecode(String path,int sampleRate, int channel,String pcm);
    public native int sendAudioData(long playerPt,byte[] src_data, int audioSize, int closeDelay);


    /**
     * 播放线程，结束时通过 replyListener 回调 100 及错误值
     */
    public static class VideoPlayerThread implements Runnable {
        /**
         * The loop keeps calling playVideo while this is true; it is atomic so other threads can
         * stop the loop.
         */
        public AtomicBoolean running ;
        public int isCloseDelay;
        public int handleType;
        /**
         * Passed to playVideo as the catTime argument; 240 unless setCatTime changes it.
         */
        public int catTime=240;
        /**
         * Written by seek from any thread and read by the playback loop.
         */
        public AtomicInteger seekTarget;
        public AtomicBoolean paused;
        /**
         * Passed to playVideo in its isSendCatData position.
         */
        public int handleTypeA;
        public EventHandler replyListener;

        /**
         * Returns 0 before run stores a handle and after run releases it; otherwise it returns the
         * native player's int value.
         */
        public synchronized int getErrorT(){
            if(playerHandle==0){
                return 0;
            }
            return utils.getPlayerInt(playerHandle);
        }

        public boolean isRuns() {
            return running.get();
        }
        public boolean isPause(){
            return paused.get();
        }
        /**
         * Returns 0 while there is no handle; otherwise it returns the native value for the given
         * type.
         */
        public synchronized int getIntVal(int type){
            if(playerHandle==0){
                return 0;
            }
            return utils.getIntVal(playerHandle,type);

        }

        @Override
        public void run() {
            // The native player is created here on the playback thread, not in the constructor, so
            // the getters return 0 until this assignment.
            playerHandle=utils.initVideo(videoPath);
            while(running.get()){
                if(paused.get()){
                    // While paused, each pass only waits 40 through looperDelay and skips both
                    // seeking and playVideo.
                    PNUtils.looperDelay(40);
                    continue;
                }
                // Zero means no seek is pending, so seek(0) cannot move to position 0.
                // getAndSet clears the target it applies, so a seek made meanwhile waits for the next pass.
                if (seekTarget.get() != 0) {
                    utils.videoSeek(playerHandle,seekTarget.getAndSet(0));
                }
                // Arguments map as handleType to decodeType, isCloseDelay to closeDelay and
                // handleTypeA to isSendCatData. A negative return ends playback, and any other
                // value loops again.
                if(utils.playVideo(playerHandle,handleType,isCloseDelay,handleTypeA,catTime)<0){
                    break;
                }
            }
            PNUtils.looperDelay(80);
            // The error value is read before release, because afterwards the handle is 0 and
            // getErrorT would return 0.
            int errorInt=getErrorT();
            // getErrorT and getIntVal wait while the player is released, so they never pass a freed handle.
            synchronized (this) {
                utils.stopPlayer(playerHandle);
                playerHandle=0;
            }
            // This runs on the playback thread after the handle has been released.
            if(replyListener!=null){
                replyListener.handle(100,errorInt);
            }

        }

        /**
         * Passing false stops the loop at its next check; if playVideo is running, the stop takes
         * effect only after it returns.
         */
        public void setRuns(boolean runs) {
            running.set(runs);
        }
        public   void setPause(boolean stop){
            this.paused.set(stop);
            PNUtils.msg("暂停 "+paused.get());
        }
        public  void setHandleType(int handleType) {
            this.handleType=handleType;
        }



        public void setIsCloseDelay(int isCloseDelay) {
            this.isCloseDelay=isCloseDelay;
        }

        public void setOnReplyListener(EventHandler replyListener) {
            this.replyListener=replyListener;
        }

        public MediaCodecUtils getMediaCodecUtils() {
            return utils;
        }
        /**
         * 拖动到设置点，在播放循环中执行
         * @param pos
         */
        public void seek(int pos) {
            this.seekTarget.set(pos);

        }

        public void setCatTime(int catTime) {
            this.catTime=catTime;
        }

        public void setHandleTypeA(int handleType) {
            this.handleTypeA=handleType;
        }

        public String videoPath;
        public long playerHandle;
        public MediaCodecUtils utils;
        /**
         * Only the flags and settings are prepared here; the caller runs this Runnable on a
         * thread, and run opens the native player.
         */
        public VideoPlayerThread(MediaCodecUtils utils,String videoPath ) {
            running=new AtomicBoolean(true);
            paused=new AtomicBoolean(false);
            seekTarget = new AtomicInteger(0);
            this.videoPath = videoPath;
            this.utils=utils;
        }
    }

    /**
     * Wraps one native video decoder, created at once in the constructor. If initVideoDecode
     * returns 0, sendVideoData does nothing.
     */
    public static class VideoDecoder {
        /**
         * isCloseDelay and isSendOut both default to 1 and are passed with every frame.
         */
        public int isCloseDelay=1;
        public String sps;
        public Surface surface;
        public int isSendOut=1;
        public int audioDts;
        public int dts;
        public long audioTime;
        public int rotate;
        public long decoderHandle;
        public MediaCodecUtils utils;

        public VideoDecoder(MediaCodecUtils utils, String sps, Surface surface, float rate) {
            this.sps = sps;
            this.surface = surface;
            this.utils=utils;
            decoderHandle=utils.initVideoDecode(sps, surface,rate);
        }

        public void sendVideoData(byte[] yuvData) {
            if(decoderHandle==0){
                return;
            }
            // The settings fields are read on each call, so a setter affects the next frame sent.
            utils.sendVideoData(decoderHandle,yuvData, yuvData.length,  isCloseDelay, isSendOut, surface, audioDts, audioTime, dts, rotate);
        }

        /**
         * The handle is cleared after destroy, so a second free, or a later send, does nothing.
         */
        public void free() {
            if(decoderHandle!=0){
                utils.destroyVideoDecode(decoderHandle);
            }
            decoderHandle=0;

        }

        public void setRotate(int rotate) {
            this.rotate=rotate;
        }

        public void setIsCloseDelay(int isCloseDelay) {
            this.isCloseDelay=isCloseDelay;
        }

        public MediaCodecUtils getMediaCodecUtils() {
            return utils;
        }

        /**
         * The value stored in dts is passed to the native pts parameter on each send.
         */
        public void setPts(int dts) {
            this.dts=dts;
        }

        public void setAudioPts(int audioDts) {
            this.audioDts=audioDts;
        }

        public void setAudioCurrentTime(long time) {
            this.audioTime=time;
        }

        public void setIsSendOut(int isSendOut) {
            this.isSendOut=isSendOut;
        }

        public void setSurface(Surface surface) {
            this.surface=surface;
        }
    }


    /**
     * Wraps one native audio decoder, opened in the constructor from the path, sample rate,
     * channel and pcm values. A zero handle makes sendAudioData a no-op.
     */
    public static class AudioDecoder {
        public int dts;
        public String path;
        public int sampleRate;
        public String pcm;
        public int channel;
        public MediaCodecUtils utils;
        public long playerHandle;

        public AudioDecoder(MediaCodecUtils utils, String path, int sampleRate, int channel, String pcm) {
            this.utils = utils;
            this.path = path;
            this.sampleRate = sampleRate;
            this.channel = channel;
            this.pcm = pcm;
            playerHandle = utils.initAudioDecode(path, sampleRate,  channel, pcm);

        }

        public void sendAudioData(byte[] data) {
            if (playerHandle == 0) {
                return;
            }
            // Passes the buffer length and the current dts field with every buffer.
            utils.sendAudioData(playerHandle, data, data.length, dts);
        }

        /**
         * Like the video free, this clears the handle, so repeating it is harmless.
         */
        public void free() {
            if(playerHandle!=0){
                utils.destroyAudioDecode(playerHandle);
            }
            playerHandle=0;
        }

        public void setPts(int pts) {
            this.dts=pts;
        }
    }




    public void setOnReplyListener(EventHandler replyListener) {
        this.replyListener=replyListener;
    }


    /**
     * Second, optional receiver of decoded data; while null, only replyListener is notified.
     */
    public DataListener dataListener;

    public void setOnDataListener(DataListener dataListener) {
        this.dataListener=dataListener;
    }

    public interface DataListener {
        void sendPCM(byte[] data,int dts);
        void sendRGB(byte[] data, int width, int height);
        void sendVideo(byte[] data, String sps_pps, float rate, int width, int height);
        void sendAudio(byte[] bus, String single_data, int index, int dts, String pcm);
    }

    /**
     * Each code is passed first to replyListener.handle, so a listener can tell which send method
     * fired: jdAction carries progress and duration.
     */
    public static final int jdAction = 301;
    public static final int sendAudioAction = 10235;
    public static final int sendVideoAction = 12035;
    public static final int sendAudioPCMAction = 10236;
    public static final int sendVideoRGBAction = 10237;

    static {
        System.loadLibrary("swscale");
        System.loadLibrary("swresample");
        System.loadLibrary("avfilter");
        System.loadLibrary("avformat");
        System.loadLibrary("avcodec");
        System.loadLibrary("avutil");
        System.loadLibrary("native-lib");
    }

    @Keep
    //解码一桢后音频的数据
    public void sendAudio(byte[] data, String codec, int mSampleRate, int CHANNEL_OUT_STEREO, String csd0, int dts, int frontSize, int ptsHz, int sequenceNumber) {
        if (replyListener != null) {
            replyListener.handle(sendAudioAction, data, codec, mSampleRate, CHANNEL_OUT_STEREO, csd0, dts,frontSize,ptsHz,sequenceNumber);
        }
        if (dataListener != null) {
            dataListener.sendAudio(data,codec, mSampleRate, CHANNEL_OUT_STEREO, csd0);
        }
    }

    @Keep
    //解码一桢后音频的数据  pcm数据
    public void sendPCM(byte[] data, int dts, int pcmType) {
        if (replyListener != null) {
            replyListener.handle(sendAudioPCMAction, data, dts, pcmType);
        }
        if (dataListener != null) {
            dataListener.sendPCM(data, dts);
        }
    }

    /**
     * The last progress value reported under jdAction; it starts at 0.
     */
    public int lastIndex;
    @Keep
    //解码一桢后视频的数据
    public void sendVideo(byte[] data,String sps_pps,float rate,int width,int height,int progress,int duration,int opValue,int pts_dst,int typeData,int sequenceNumber) {
        // 进度变化超过1时通知
        if (replyListener != null&&Math.abs(progress-lastIndex)>1) {
            replyListener.handle(jdAction, progress,duration);
            lastIndex=progress;
        }
        // Every frame is also sent under sendVideoAction with all values, whether or not progress
        // was reported.
        if (replyListener != null) {
            replyListener.handle(sendVideoAction, data,sps_pps,rate, width, height,progress,duration,opValue,pts_dst,typeData, sequenceNumber);
        }
        if (dataListener != null) {
            dataListener.sendVideo(data, sps_pps,rate, width, height);
        }
    }
    @Keep
    //解码一桢后的rgb 数据
    public void sendRGB(byte[] bus, int width, int height) {
        if (replyListener != null) {
            replyListener.handle(sendVideoRGBAction, bus, width, height);
        }
        if (dataListener != null) {
            dataListener.sendRGB(bus, width, height);
        }
    }

}
