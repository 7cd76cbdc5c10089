/*
 * Plays sounds from a table of prefetched MMAPI players, driven by a polling thread. loadPlayer
 * decodes a sound record into a free slot, and play only records a request. The background loop
 * started by the constructor picks the request up on a later poll (about every 200 ms), stops the
 * current sound and starts the new one. Looping is done by that loop, which restarts a sound once
 * its recorded duration has passed. All state is static and shared between the static controls and
 * the polling thread.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer extends Thread
{
    private static boolean enabled      = true;
    private static int[] playDurations;
    private static long lastStartTime;
    
    private static Player[] players;

    private static int currentIndex;
    
    private static boolean running      = true;
    private static int pendingIndex, loopMode;
    private static boolean paused;
    public static SoundPlayer instance  = null;

    public SoundPlayer()
    {
        // Publishes this object as instance and starts a new Thread wrapping it, so run executes
        // on that thread.
        instance = this;
        players = new Player[16];
        playDurations = new int[16];
        paused = false;
        
        currentIndex = -1;
        pendingIndex = -1;
        lastStartTime = 0;
        
        (new Thread(this)).start();
    }

    /**
     * The record layout is a type byte, a duration int in ms, an asset flag, then either a
     * discarded short and a UTF resource name or the raw audio. length counts the whole record, so
     * the 6 header bytes are subtracted before reading the audio. Returns the slot index, or -1
     * for a type other than 0 (wav), 1 (midi) or 3 (amr).
     */
    public final Integer loadPlayer(InputStream is, int length) throws IOException, MediaException
    {
        int pos = 0;
        DataInputStream dis = new DataInputStream(is);
        byte type = dis.readByte();

        while (pos < players.length && players[pos] != null)
        {
            pos++;
        }
        // A full table grows by five slots, e.g. from 16 to 21, and the new sound takes the first
        // of them.
        if (pos == players.length)
        {
            int l = players.length + 5;
            Player[] grownPlayers = new Player[l];
            int[] grownDurations = new int[l];

            for (int i = players.length; i < l; i++)
                grownPlayers[i] = null;

            for (int i = 0; i < players.length; i++)
            {
                grownPlayers[i] = players[i];
                grownDurations[i] = playDurations[i];
            }
            
            players = grownPlayers;
            playDurations = grownDurations;
        }
        
        playDurations[pos] = dis.readInt();
        boolean fromAssets = dis.readBoolean();
        
        length -= 6;
        
        InputStream source;
        byte[] buffer;

        if (fromAssets) {
            dis.readShort();
            source = ResourceLoader.openResource(getClass(), dis.readUTF());
        } else {
            buffer = new byte[length];
            dis.readFully(buffer, 0, length);
            source = new ByteArrayInputStream(buffer);
        }
        
        if (type == 1)
            players[pos] = Manager.createPlayer(source, "audio/midi");
        else if (type == 3)
            players[pos] = Manager.createPlayer(source, "audio/amr");
        else if (type == 0)
            players[pos] = Manager.createPlayer(source, "audio/x-wav");
        else {
            return new Integer(-1);
        }
        
        // Realizing and prefetching now keeps the later start in updatePlayback short.
        players[pos].realize();
        players[pos].prefetch();
        
        return new Integer(pos);
    }

    /**
     * Frees the slot for reuse by loadPlayer; an index whose slot is already empty throws
     * NullPointerException.
     */
    public static void releasePlayer(int index)
    {
        players[index].close();

        players[index] = null;
        if (index == currentIndex)
            currentIndex = -1;
    }
    
    /**
     * Only records the request. loopMode -1 makes the polling loop restart the sound after its
     * duration; 1 plays it once.
     */
    public static void play(int index, boolean loop)
    {
        pendingIndex = index;
        
        if (loop) {
            loopMode = -1;
        } else {
            loopMode = 1;
        }
    }
    
    private void updatePlayback()
    {
        // While disabled or paused, any request is discarded rather than kept.
        if (!enabled || paused)
        {
            pendingIndex = -1;
            return;
        }
        
        if (pendingIndex != -1)
        {
            if (currentIndex != -1 && players[currentIndex] != null)
            {
                try
                {
                    players[currentIndex].stop();
                } catch (Exception e) {
                    pendingIndex = -1;
                }
            }
            
            try
            {
                // If stopping the previous sound threw, pendingIndex is -1 here, so the start
                // attempt throws, is caught, and nothing plays.
                currentIndex = pendingIndex;
                pendingIndex = -1;
                    
                try
                {
                    players[currentIndex].start();
                    Thread.sleep(150);
                    // The time is taken after the 150 ms pause, so loop timing counts from then.
                    lastStartTime = System.currentTimeMillis();
                } catch (Exception e) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
        } else {
            if (currentIndex != -1 && loopMode == -1)
            {
                long time = System.currentTimeMillis();
                // Once the duration has elapsed, the sound is requested again and restarted on the
                // next poll, roughly 200 ms later.
                if (time - lastStartTime >= playDurations[currentIndex])
                {
                    play(currentIndex, true);
                    return;
                }
            }
        }
    }
    
    public static void stopAll()
    {
        if (currentIndex != -1) {
            try {
            players[currentIndex].stop();
            currentIndex = -1;
            
            }
            catch (Exception e) { }
        }
        
        pendingIndex = -1;
    }
    
    public static void pause()
    {
        paused = true;

        if (currentIndex != -1 && players[currentIndex].getState() == Player.STARTED)
        {
            try
            {
                players[currentIndex].stop();
            }
            catch(Exception e) { }
        }
    }
    
    public static void resumePlayback()
    {
        paused = false;
        
        if (currentIndex != -1)
        {
            // Backdating the start so that only 30 ms of the duration remains makes a looping
            // sound restart within the next polls; a duration of 5000 gives lastStartTime = now -
            // 4970. A sound played once is not resumed.
            lastStartTime = System.currentTimeMillis() - playDurations[currentIndex] + 30;
        }
    }
    
    public static boolean isPlaying()
    {
        if (currentIndex != -1 && players[currentIndex].getState() == Player.STARTED)
            return true;
        
        return false;
    }
    
    public static int getPlayingIndex()
    {
        if (currentIndex != -1 && players[currentIndex].getState() == Player.STARTED)
            return currentIndex;
        
        return -1;
    }

    
    public final void run()
    {
        running = true;
        while (running)
        {
            synchronized (players)
            {
                // Exceptions are swallowed so that one failing player does not stop the loop.
                try { updatePlayback(); } catch (Exception e) { }
            }
            Thread.yield();
            try { Thread.sleep(200L); }
            catch (Exception e) { }
        }
    }

    public static void setEnabled(boolean state)
    {
        // Disabling does not stop the current sound; it makes each poll drop new requests and skip
        // loop restarts.
        enabled = state;
    }
}
