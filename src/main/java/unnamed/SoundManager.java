/*
 * Holds media players keyed by the file name they were loaded from and starts them on request.
 * load must run before play for a given name. play stops and rewinds every player whose name lacks
 * "background", then sets the volume and starts the requested player on a new thread. stopAll and
 * release act on every stored player; release also closes them and empties the table.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    private Hashtable players = new Hashtable();
    private Thread    volumeThread;

    /**
     * Picks the MIME type from the text after the last dot; a name without a dot is compared
     * whole, and an unknown extension gives null.
     */
    private String mimeTypeOf(String filename) {
        if (filename == null) {
            return null;
        }
        String ext = filename.substring(filename.lastIndexOf('.') + 1);
        if (ext.equals("wav")) {
            return "audio/x-wav";
        } else if (ext.equals("mp3")) {
            return "audio/mp3";
        } else if (ext.equals("mid")) {
            return "audio/midi";
        } else if (ext.equals("midi")) {
            return "audio/midi";
        }
        return null;
    }

    public final void   load(String filename) {
        Player  player = null;
        InputStream is = null;
        try {
            // The resource path is the name with a leading slash; a missing resource returns
            // without storing anything.
            if ((is = getClass().getResourceAsStream("/" + filename)) != null) {
                player = Manager.createPlayer(is, mimeTypeOf(filename));
                player.realize();
                player.prefetch();
            } else {
                return;
            }
        } catch (IOException e) {
        } catch (MediaException e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // A player is stored once createPlayer returns, even if realize or prefetch failed
        // afterwards; a failure before that leaves the name unloaded.
        if (player != null) {
            players.put(filename, player);
        }
    }

    /**
     * Does nothing when start is false. volume goes to VolumeControl.setLevel, whose range is 0 to
     * 100, and loops to setLoopCount, where -1 repeats without end.
     */
    public final void play(final String soundName, final boolean start, final int volume, final int loops) {
        if (start) {
            stopAllExceptBackground();
            volumeThread = new Thread() {
                public final void run() {
                    try {
                        // An unknown name yields a null player, and the resulting exception is
                        // swallowed like any other failure here.
                        Player p = (Player) players.get(soundName);
                        VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
                        if (vc != null) {
                            vc.setLevel(volume);
                        }
                        // only start players that are neither already started nor closed
                        if ((p.getState() != Player.STARTED) && (p.getState() != Player.CLOSED)) {
                            p.setLoopCount(loops);
                            p.start();
                        }
                    } catch (Exception e) {
                    }
                }
            };
            volumeThread.start();
        }
    }

    public final void release() {
        stopAll();
        Enumeration enums = players.elements();
        while (enums.hasMoreElements()) {
            try {
                Player player = (Player) enums.nextElement();
                player.deallocate();
                player.close();
            } catch (Exception e) {
            }
        }
        // The table is emptied after every player is closed, so sounds must be loaded again before
        // play.
        players.clear();
        System.gc();
    }

    public final void stopAll() {
        Enumeration enums = players.elements();
        while (enums.hasMoreElements()) {
            try {
                Player player = (Player) enums.nextElement();
                player.stop();
                // Rewinds and resets the loop count, so the next start plays once from the
                // beginning unless play sets another count.
                player.setMediaTime(0);
                player.setLoopCount(1);
            } catch (Exception e) {
            }
        }
    }

    public final void stopAllExceptBackground() {
        Enumeration enums = players.keys();
        while (enums.hasMoreElements()) {
            String soundName = (String) enums.nextElement();
            try {
                // Matches "background" anywhere in the name, ignoring case; those players keep
                // running.
                if (soundName.toLowerCase().indexOf("background") < 0) {
                    Player p = (Player) players.get(soundName);
                    if (p.getState() != Player.CLOSED) {
                        p.stop();
                        p.setMediaTime(0);
                    }
                    // Only drops the reference; a start thread that is already running is not
                    // stopped.
                    volumeThread = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
