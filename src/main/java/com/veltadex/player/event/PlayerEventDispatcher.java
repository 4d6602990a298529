/*
 * Moves player events onto the main thread. Each notify method stores its arguments in a Message
 * with a code and posts it to this Handler. handleMessage unpacks the message and calls each
 * listener registered for that event, in registration order. Listener lists are created lazily and
 * hold no duplicates. Buffer updates are coalesced, and their position is read at delivery time.
 */
package com.veltadex.player.event;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.veltadex.player.api.Player;
import com.veltadex.player.model.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class PlayerEventDispatcher extends Handler {

    /**
     * Handed to every callback and fixed at construction, so the notify methods' own player
     * argument never reaches listeners.
     */
    private Player player;

    /**
     * Each list stays null until its first add, and every method that reads one checks for null
     * first.
     */
    private List<PreparedListener> preparedListeners;
    private List<BufferListener> bufferListeners;
    private List<SourceListener> sourceListeners;
    private List<VideoSizeListener> videoSizeListeners;
    private List<ErrorListener> errorListeners;
    private List<InfoListener> infoListeners;

    public PlayerEventDispatcher(Player player) {
        // Bound to the main looper, so handleMessage, and with it every listener callback, runs on
        // the UI thread whichever thread posted the message.
        super(Looper.getMainLooper());
        this.player = player;
    }

    // Message codes: 0 prepared, 1 buffer update, 2 source changed,
    // 3 video size changed, 4 info, 5 error
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (preparedListeners != null) {
                    Player player = this.player;
                    for (PreparedListener listener : preparedListeners) {
                        listener.onPrepared(player);
                    }
                }
                break;
            case 1:
                if (bufferListeners != null) {
                    Player player = this.player;
                    // Read when the message is handled rather than when it was sent, so the
                    // coalesced update reports the latest position; the narrowing cast keeps only
                    // the low 32 bits of the long.
                    int bufferedPosition = (int) player
                            .getBufferedPosition();
                    // This for-each runs over an ArrayList, so a callback that adds or removes a
                    // listener of this same kind while it runs makes the iterator throw
                    // ConcurrentModificationException.
                    for (BufferListener listener : bufferListeners) {
                        listener.onBufferUpdate(player, bufferedPosition);
                    }
                }
                break;
            case 2:
                if (sourceListeners != null) {
                    Player player = this.player;
                    int source = msg.arg1;
                    // Whatever notifySourceChanged stored in obj, including null.
                    MediaSource lastSource = (MediaSource) msg.obj;
                    for (SourceListener listener : sourceListeners) {
                        listener.onSourceChanged(player, source, lastSource);
                    }
                }
                break;
            case 3:
                if (videoSizeListeners != null) {
                    Player player = this.player;
                    int width = msg.arg1;
                    int height = msg.arg2;
                    for (VideoSizeListener listener : videoSizeListeners) {
                        listener.onVideoSizeChanged(player, width, height);
                    }
                }
                break;
            case 4:
                if (infoListeners != null) {
                    Player player = this.player;
                    int event = msg.arg1;
                    Object extra = msg.obj;
                    // Return values are ignored, so every info listener is called even after one
                    // returns true.
                    for (InfoListener listener : infoListeners) {
                        listener.onInfo(player, event, extra);
                    }
                }
                break;
            case 5:
                if (errorListeners != null) {
                    Player player = this.player;
                    int event = msg.arg1;
                    Exception extra = (Exception) msg.obj;
                    // Likewise, every error listener runs regardless of what earlier ones return.
                    for (ErrorListener listener : errorListeners) {
                        listener.onError(player, event, extra);
                    }
                }
                break;
            // Unknown codes are dropped silently.
            default:
                break;
        }
    }

    /**
     * Registers one adapter in all six lists; null is ignored here.
     */
    public void addListener(PlayerListenerAdapter listener) {
        if (listener != null) {
            addPreparedListener(listener);
            addBufferListener(listener);
            addSourceListener(listener);
            addVideoSizeListener(listener);
            addInfoListener(listener);
            addErrorListener(listener);
        }
    }

    /**
     * Removes by equals from each allocated list, so it also undoes registrations made through the
     * single add methods for the same object.
     */
    public void removeListener(PlayerListenerAdapter listener) {
        if (preparedListeners != null) {
            preparedListeners.remove(listener);
        }

        if (bufferListeners != null) {
            bufferListeners.remove(listener);
        }

        if (sourceListeners != null) {
            sourceListeners.remove(listener);
        }

        if (videoSizeListeners != null) {
            videoSizeListeners.remove(listener);
        }

        if (infoListeners != null) {
            infoListeners.remove(listener);
        }

        if (errorListeners != null) {
            errorListeners.remove(listener);
        }
    }

    /**
     * Lists stay allocated; messages already queued are still handled and simply find no
     * listeners.
     */
    public void clearListeners() {
        if (preparedListeners != null) {
            preparedListeners.clear();
        }

        if (bufferListeners != null) {
            bufferListeners.clear();
        }

        if (sourceListeners != null) {
            sourceListeners.clear();
        }

        if (videoSizeListeners != null) {
            videoSizeListeners.clear();
        }

        if (infoListeners != null) {
            infoListeners.clear();
        }

        if (errorListeners != null) {
            errorListeners.clear();
        }
    }

    /**
     * Same pattern in every add method: create the list lazily, and let the contains check, which
     * uses equals, turn a repeat add into a no-op so a listener is called once per event.
     */
    public void addPreparedListener(PreparedListener listener) {
        if (preparedListeners == null) {
            preparedListeners = new ArrayList<>();
        }

        if (!preparedListeners.contains(listener)) {
            preparedListeners.add(listener);
        }
    }

    public void addBufferListener(BufferListener listener) {
        if (bufferListeners == null) {
            bufferListeners = new ArrayList<>();
        }

        if (!bufferListeners.contains(listener)) {
            bufferListeners.add(listener);
        }
    }

    public void addSourceListener(SourceListener listener) {
        if (sourceListeners == null) {
            sourceListeners = new ArrayList<>();
        }

        if (!sourceListeners.contains(listener)) {
            sourceListeners.add(listener);
        }
    }

    public void addVideoSizeListener(VideoSizeListener listener) {
        if (videoSizeListeners == null) {
            videoSizeListeners = new ArrayList<>();
        }

        if (!videoSizeListeners.contains(listener)) {
            videoSizeListeners.add(listener);
        }
    }

    public void addErrorListener(ErrorListener listener) {
        if (errorListeners == null) {
            errorListeners = new ArrayList<>();
        }

        if (!errorListeners.contains(listener)) {
            errorListeners.add(listener);
        }
    }

    public void addInfoListener(InfoListener listener) {
        if (infoListeners == null) {
            infoListeners = new ArrayList<>();
        }

        if (!infoListeners.contains(listener)) {
            infoListeners.add(listener);
        }
    }

    public void notifyPrepared(Player player) {
        Message msg = obtainMessage(0);
        sendMessage(msg);
    }

    public void notifyBufferUpdate(Player player) {
        // Discards a still-queued buffer update so at most one is pending; several calls before
        // the main thread runs yield one callback.
        removeMessages(1);
        Message msg = obtainMessage(1);
        sendMessage(msg);
    }

    public void notifySourceChanged(Player player, int source,
                                    MediaSource lastSource) {
        Message msg = obtainMessage(2);
        msg.arg1 = source;
        msg.obj = lastSource;
        sendMessage(msg);
    }

    public void notifyVideoSizeChanged(Player player, int width, int height) {
        Message msg = obtainMessage(3);
        // Both sizes travel in arg1 and arg2, so no object is needed.
        msg.arg1 = width;
        msg.arg2 = height;
        sendMessage(msg);
    }

    public void notifyInfo(Player player, int event, Object extra) {
        Message msg = obtainMessage(4);
        msg.arg1 = event;
        msg.obj = extra;
        sendMessage(msg);
    }

    public void notifyError(Player player, int type, Exception e) {
        Message msg = obtainMessage(5);
        // The type goes in arg1 and the exception in obj, which case 5 casts back to Exception.
        msg.arg1 = type;
        msg.obj = e;
        sendMessage(msg);
    }
}
