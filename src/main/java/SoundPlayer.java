/*
 * Plays bundled sound effects and music through MMAPI players held in static state shared by all
 * callers. load creates one player per named .wav effect and .mid track in a single array, effects
 * first, and the play methods map an id to a slot in that array. startPlayer stops and frees the
 * current player before starting the new one. The constructor must run before load, because it
 * sets the MIDlet used to open the resources.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

class SoundPlayer
  {
  private static MIDlet midlet;
  private static boolean enabled;
  private static int sfxCount;
  private static int musicCount;
  private static int current;
  private static boolean loaded;
  private static Player[] players;

  public SoundPlayer(MIDlet cMidlet)
    {
    midlet = cMidlet;
    current = -1;
    sfxCount = 0;
    musicCount = 0;
    enabled = true;
    loaded = false;
    }

  public static void setEnabled(boolean enable)
    { enabled = enable; }

  public static void load(String[] sfxNames, int sfxCount, String[] musicNames, int musicCount)
    {
    try
      {
      Player player = null;
      // Effect z goes in slot z and music track z in slot sfxCount + z; with 3 effects, track 0 is
      // in slot 3.
      players = new Player[sfxCount + musicCount];

      for (int z = 0; z < sfxCount; z ++)
        {
        player = Manager.createPlayer(midlet.getClass().getResourceAsStream(
          "/"+sfxNames[z]+".wav"), "audio/x-wav");
        players[z] = player;
        }

      // A failure while creating a music player sets the track count to zero, so hasMusic is false
      // and playMusic ignores every id, while the effects stay playable.
      try
        {
        for (int z = 0; z < musicCount; z ++)
          {
          player = Manager.createPlayer(midlet.getClass().getResourceAsStream(
            "/"+musicNames[z]+".mid"), "audio/midi");
          players[sfxCount + z] = player;
          }
        }
      catch (Exception ex)
        { musicCount = 0; }

      // Counts are stored only after creation; if an effect fails, the outer catch leaves them at
      // their earlier values.
      SoundPlayer.sfxCount = sfxCount;
      SoundPlayer.musicCount = musicCount;
      }
    catch (Exception ex) {}

    loaded = true;
    }

  public static boolean hasMusic()
    {
    if (musicCount > 0)
      return(true);

    return(false);
    }

  public static void playSfx(int sfxId, boolean loop)
    {
      if ((sfxId >= 0) && (sfxId < SoundPlayer.sfxCount))
        startPlayer(sfxId, loop);
  }//end method playSfx

  public static boolean isSfxValid(int sfxId, boolean loop)
    {
      if ((sfxId >= 0) && (sfxId < SoundPlayer.sfxCount))
        return(true);

      return(false);
  }//end method isSfxValid


  public static void playMusic(int musicId, boolean loop)
    {
    if ((musicId >= 0) && (musicId < SoundPlayer.musicCount))
      startPlayer(musicId + SoundPlayer.sfxCount, loop);
    }

  public static void stopCurrent()
    {
    try
      {
      if (current >= 0)
        {
        players[current].stop();
        players[current].deallocate();
        }

      current = -1;
      }
    catch (Exception ex) {}
    }

  public static void release()
    {
    try
      {
      for (int z = 0; z < players.length; z ++)
        {
        if (players[z] != null)
          {
          players[z].stop();
          players[z].close();
          }
        }
      }
    catch (Exception ex) {}

    loaded = false;
    }

  private static void startPlayer(int index, boolean loop)
    {
    // When disabled, the request is ignored and the current player keeps its state.
    if (enabled == false)
      return;

    if (players[index] != null)
      {
      try
        {
        if ((current >= 0) && (players[current].getState() == players[current].STARTED) )
          players[current].stop();

        if (current >= 0)
          {
          players[current].deallocate();
          }

        // A loop count of -1 makes the player repeat without end.
        if (loop)
          players[index].setLoopCount(-1);
        else
          players[index].setLoopCount(1);

        // A player left prefetched is deallocated first, so every start follows a fresh prefetch.
        if (players[index].getState() == players[index].PREFETCHED)
          {
          players[index].deallocate();
          }
        players[index].prefetch();
        players[index].start();
        }
      catch (Exception ex) {}

        // Recorded even if starting threw, so the next call stops and frees this slot.
        current = index;
      }
    }
  }
