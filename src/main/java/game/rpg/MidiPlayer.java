/*
 * Plays MIDI music from resources through the Mobile Media API, keeping one Player slot per track
 * index from 0 to 8. playTrack stops everything, rebuilds the requested track's player from
 * /res/<track + 1>.mid and starts it, so at most one track plays at a time. currentTrack and
 * musicPlayer remember that track for isPlaying and setVolume. Music plays only while the canvas's
 * SaveData has musicOn set, and playback errors are ignored.
 */
package game.rpg;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {
  GameCanvas canvas;
  
  Player[] players;
  
  Player backupPlayer;
  
  Player musicPlayer;
  
  public static final byte TRACK_2 = 2;
  
  public static final byte TRACK_1 = 1;
  
  public static final byte TRACK_5 = 5;
  
  public static final byte TRACK_0 = 0;
  
  public static final byte TRACK_6 = 6;
  
  public static final byte TRACK_3 = 3;
  
  public static final byte TRACK_0_ALIAS = 0;
  
  public static final byte TRACK_4 = 4;
  
  public static final byte TRACK_8 = 8;
  
  public byte currentTrack;
  
  public MidiPlayer(GameCanvas canvas) {
    this.canvas = canvas;
    // Nine slots, indexes 0 to 8; currentTrack -1 means nothing is playing.
    players = new Player[9];
    currentTrack = -1;
  }
  
  public void setVolume(byte volume) {
    if (musicPlayer != null)
      try {
        VolumeControl volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
        if (volumeControl != null)
          volumeControl.setLevel(volume); 
      } catch (Exception exception) {} 
  }
  
  public boolean isPlaying(byte track) {
    if (currentTrack == track && 
      players[track] != null && 
      players[track].getState() == 400)
      return true; 
    return false;
  }
  
  public void closePlayer(byte track) {
    try {
      if (players[track] != null) {
        players[track].stop();
        // Unlike stopPlayer, this also closes the player and empties the slot, so createPlayer
        // must build a new one.
        players[track].deallocate();
        players[track].close();
        players[track] = null;
      } 
    } catch (Exception exception) {}
  }
  
  public void createPlayer(byte track) {
    try {
      InputStream inputStream = 
        getClass().getResourceAsStream(new StringBuffer()
          .append("/res/").append(track + 1)
          .append(".mid").toString());
      players[track] = 
        Manager.createPlayer(inputStream, "audio/midi");
    } catch (Exception exception) {
      System.out.println(new StringBuffer()
          .append("DDGAudio Constructor: ").append(exception)
          .toString());
    } 
    // Tracks 0, 1 and 6 loop forever; the others play once
    if (track == 0 || track == 6 || track == 1) {
      players[track].setLoopCount(-1);
    } else {
      players[track].setLoopCount(1);
    } 
  }
  
  public void playTrack(byte track) {
    if (this.canvas.player.musicOn) {
      // A different track is rebuilt from scratch; the current track is only stopped and started
      // again, which resumes it rather than rewinding.
      if (track >= 0 && currentTrack != track) {
        stopAll();
        closePlayer(track);
        try {
          createPlayer(track);
          players[track].realize();
          players[track].prefetch();
        } catch (Exception exception) {}
      } 
      if (track >= 0)
        try {
          players[track].stop();
          players[track].start();
          currentTrack = track;
          musicPlayer = players[track];
        } catch (Exception exception) {} 
    } 
  }
  
  /**
   * Players stay in their slots after this; resetting currentTrack to -1 makes the next playTrack
   * rebuild its track.
   */
  public void stopAll() {
    for (byte track = 0; track < players.length; track = (byte)(track + 1))
      stopPlayer(track); 
    currentTrack = -1;
  }
  
  public void stopPlayer(byte track) {
    try {
      if (players[track] != null) {
        players[track].stop();
        // deallocate frees the media resources but keeps the Player, unlike closePlayer.
        players[track].deallocate();
      } 
    } catch (Exception exception) {}
  }
}
