/*
 * Wraps one MMAPI Player for a sound. open builds, realizes and prefetches the player from a
 * stream with a loop count and raises its volume to 100. play and restart rewind and start it, and
 * stop halts it; the first two are no-ops until open succeeds. The object listens to its own
 * player, so the playing flag is cleared when a sound that does not loop forever ends or stops.
 * Media errors are printed and otherwise ignored.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {

    /**
     * Stays null until open succeeds. It is reset to null when creation fails with a
     * MediaException, and every control method checks it first.
     */
    private Player player;
    private VolumeControl volumeControl;
    public boolean playing = false;
    public int repeatCount = 0;
    /**
     * This is the count passed to setLoopCount, where -1 means loop forever. playerUpdate reads it
     * to decide whether an end event clears playing.
     */
    private int loopCount = 0;

    public final void open(InputStream inputStream, String contentType, int loopCount) {
        if(inputStream == null) {
            return;
        }

        try {
            this.loopCount = loopCount;
            this.player = Manager.createPlayer(inputStream, contentType);
            this.player.addPlayerListener(this);
            this.player.realize();
            this.player.prefetch();
            this.player.setLoopCount(loopCount);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
            // A player that could not be made ready is dropped, as for a null stream.
            this.player = null;
        }

        if(this.player == null) {
            return;
        }

        // A player without a volume control plays at the device's own level.
        if((this.volumeControl = (VolumeControl)((Controllable)this.player).getControl("VolumeControl")) != null) {
            this.volumeControl.setLevel(100);
        }
    }

    public final void play() {
        if(this.player != null) {
            try {
                this.playing = true;
                // A negative media time is clamped to zero by MMAPI, so this rewinds to the start
                // before playing.
                this.player.setMediaTime(-1L);
                this.player.start();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    public final void stop() {
        if(this.player != null) {
            try {
                this.playing = false;
                this.player.stop();
            } catch (MediaException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Rewinds and starts like play, but leaves the playing flag as it was.
     */
    public final void restart() {
        if(this.player != null) {
            try {
                this.player.setMediaTime(-1L);
                this.player.start();
            } catch (MediaException e) {
                e.printStackTrace();
            }

        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if(event != "started") {
            if(event != "closed") {
                // Started and closed events are ignored. Only end-of-media and stopped events are
                // acted on.
                if(event == "endOfMedia" || event == "stopped") {
                    // Non-looping sounds are marked stopped once they end
                    if(this.loopCount != -1) {
                        this.playing = false;
                        this.stop();
                    }
                }

            }
        }
    }
}
