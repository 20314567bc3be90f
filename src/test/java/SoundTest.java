/*
 * Checks sound control over the MIDI players. Loading tracks twice keeps the same Player objects,
 * and toggling sound in mode 110 starts and stops playback. playSound starts nothing while sound
 * is off, and a closed player is replaced when its sound plays again.
 */
import static org.junit.Assert.*;
import javax.microedition.media.Player;
import org.junit.Test;

public class SoundTest {
    @Test
    public void optionsTurnSoundOnAndOff() {
        Emu.start();
        GameCanvas.loadMidiTracks();
        Player p = GameCanvas.players[9];
        GameCanvas.loadMidiTracks();
        // The second load reuses the existing player instead of making a new one.
        assertSame(p, GameCanvas.players[9]);
        GameCanvas.labelTexts = new String[3];
        GameCanvas.optionBytes = new byte[8];
        GameCanvas.soundOn = false;
        GameCanvas.setNextMode(110, false, true);
        Emu.frames(2);
        Emu.key(Emu.FIRE);
        assertTrue(GameCanvas.soundOn);
        assertEquals(Player.STARTED, p.getState());
        Emu.key(Emu.FIRE);
        assertFalse(GameCanvas.soundOn);
        // Turning sound off leaves the player PREFETCHED, not closed. stopSounds after a third
        // toggle leaves it in that same state.
        assertEquals(Player.PREFETCHED, p.getState());
        Emu.key(Emu.FIRE);
        GameCanvas.stopSounds();
        assertEquals(Player.PREFETCHED, p.getState());
    }

    @Test
    public void soundOffStartsNothing() {
        Emu.start();
        GameCanvas.loadMidiTracks();
        GameCanvas.soundOn = false;
        GameCanvas.playSound(4, -1);
        assertTrue(GameCanvas.players[4].getState() != Player.STARTED);
    }

    @Test
    public void aSoundPlaysAgainAfterItsPlayerClosedAtItsEnd() {
        Emu.start();
        GameCanvas.loadMidiTracks();
        GameCanvas.soundOn = true;
        Player closed = GameCanvas.players[5];
        // A player closed beforehand stands for one that closed at its end. playSound must build a
        // new player and make it the music player.
        closed.close();
        GameCanvas.playSound(5, 0);
        assertNotSame(closed, GameCanvas.music);
        assertEquals(Player.STARTED, GameCanvas.music.getState());
        GameCanvas.stopSounds();
    }
}
